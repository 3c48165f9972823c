/*
 * Shows a playlist of audio tracks in a RecyclerView above a control bar (play, pause, previous,
 * next, shuffle, repeat, seek bar) and drives an AudioService and an AudioCacheService, which it
 * binds in onStart and unbinds in onStop. The playlist is either built at once from resource
 * arrays or, when expandable, loaded and expanded by Audio187368_PlaylistManager through service
 * intents. The manager's replies come back as local broadcasts to PlaylistManagerReceiver, and the
 * playlist object itself passes through the manager's static setLoadedPlaylist and
 * getLoadedPlaylist. Player state reaches the screen through AudioServiceReceiver broadcasts and a
 * runnable that polls the position once per second while playing. Shuffle and repeat modes live in
 * shared preferences and are copied to both the local and the service playlist, while context-menu
 * actions cover track info dialogs, ringtone setting behind a permission chain, sharing and cache
 * downloads.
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
 * Acts as its own click listener for the control bar buttons and as the PlaylistAdapter row click
 * and context-menu listener, so every UI event lands in this class.
 */
public class Audio187368 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean loggingEnabled = true;
    /**
     * Static, so a single checker is shared by every instance of this activity; isParentReachable
     * asks it about the "material" parent.
     */
    private static MivorioActivity.NavigationChecker navigationChecker = new MivorioActivity.NavigationChecker();

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationChecker.isReachable(this, "material");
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share entry is pinned as an always-visible action with the share icon only when
        // shareAvailable is set, and is removed from the menu otherwise.
        if (shareAvailable) {
            final MenuItem item = menu.findItem(R.id.share);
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

        // refreshItem is kept only while the menu has a refresh entry. A null refreshItem tells
        // expandRefreshAction to defer the spinner by setting startProgressWhenReady instead.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // An expansion requested before the menu existed left startProgressWhenReady true, so
            // the spinner is started now that the refresh item can be found.
            if (startProgressWhenReady) {
                expandRefreshAction();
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onToolbarSwatchReady(int darkenedColor, int lightenedColor) {
        // -1 means the swatch has no darkened color, and the control bar then keeps its current
        // background; the lightened color is handled by applyToolbarColor, where -1 means the
        // theme colour is used.
        if (darkenedColor != -1) {
            toolbarColor = darkenedColor;
            LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbar != null) {
                toolbar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(lightenedColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187368_activity_title);
    }

    // Builds the "listening to" text for sharing an item
    private String describeItem(AudioItem item) {
        // Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", and a
        // title alone gives "Song". With no title the uri is used, and a null item gives an empty
        // status. The result is always wrapped in listening_to.
        String status = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;

                if (haveArtist || haveAlbum || haveYear) {
                    status = title + " (";
                    if (haveArtist) {
                        status += artist;
                        if (haveAlbum) {
                            status += ", " + album;
                        }
                        if (haveYear) {
                            status += ", " + year;
                        }
                    } else if (haveAlbum) {
                        status += album;
                        if (haveYear) {
                            status += ", " + year;
                        }
                    } else if (haveYear) {
                        status += year;
                    }
                    status += ")";
                } else {
                    status = title;
                }

                // A remote item also gets its uri appended after a space, so the shared text
                // carries the stream address as well as the description; for example "Song (A) "
                // followed by the uri.
                if (item.isRemote()) {
                    if (status.length() > 0) {
                        status += " ";
                    }
                    status += item.uri;
                }
            } else {
                // With no title the uri alone becomes the status. The remote check sits only in
                // the titled branch, so the uri is not added a second time here.
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    status = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, status);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are dropped so that playTrack never sets one as the playlist's
        // current index.
        if (position < 0) {
            return;
        }

        // Play the clicked track
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    // SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent i) {
            String action = i.getAction();
            if ("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Set up the service
                boolean playlistIsSame = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // playlistIsSame was computed against the playlist about to be replaced: it is
                // true when the service exists and holds either no playlist or one isSameAs the
                // old one. The modes come from preferences so the loaded playlist follows the
                // user's current choice, not whatever it was saved with.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = getShuffleMode();
                // The loaded playlist is not carried in the intent. It comes back through
                // getLoadedPlaylist, and a null leaves the current playlist in place.
                Playlist loadedPlaylist = Audio187368_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    // The service gets the new playlist before the list is redrawn, so rows and
                    // the player agree on which track is current.
                    syncServicePlaylist(playlist);
                    // Refresh our view of the playlist
                    refreshPlaylistView();
                    updateModeIndicators();
                    // Saving right after a load writes the playlist back with the modes just
                    // applied.
                    savePlaylist();
                    // If we were already playing, fix up the player state
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    // Refresh the current status
                    updatePlaybackUi();
                    // A paused player on this playlist resumes the blinking time display that the
                    // Paused state normally starts.
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When the manager reports that no playlist was loaded, one is expanded from the
                // track resources instead; that result comes back as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Set up the service
                boolean playlistIsSame = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));
                // Same steps as PLAYLIST_LOADED, except nothing is saved here, because
                // expandPlaylist asked the manager to save after expanding, and the playback UI is
                // not refreshed.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode playbackOrder = getShuffleMode();
                Playlist loadedPlaylist = Audio187368_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playbackOrder;
                    syncServicePlaylist(playlist);
                    // Refresh our view of the playlist
                    refreshPlaylistView();
                    updateModeIndicators();
                    // If we were already playing, fix up the player state
                    if (playlistIsSame) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is collapsed whether or not a playlist came back, so a failed
                // expansion does not leave it running.
                collapseRefreshAction();
            } else if ("com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nop
            } else if ("com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status travels as an enum name and is turned back with valueOf. Only
                // ERROR_EXPANDING changes the screen, by stopping the refresh spinner that
                // expandPlaylist started.
                String statusName = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the service, keeping the current track and play state
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing happens while the service is unbound or the new playlist is null. When the
        // service has no playlist yet, the whole matching step is skipped and the new one is
        // handed over as it is.
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                // Because callers assign the field before calling, playlist and newPlaylist are
                // the same object here. The method returns without touching the service when the
                // service's playlist neither equals nor isSameAs the new one, so a different
                // playlist the service is playing is left alone.
                if (!oldPlaylist.isEqualTo((Object) playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The old current index is reused only if it still points at the item the
                    // service is playing. Otherwise the playing item is searched for in the new
                    // playlist, first as an item and then by uri.
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
                    if (currentTrackIndex == -1 ||
                            !AudioItem.areSame(oldPlaylist.getItem(currentTrackIndex), audioService.getCurrentItem())) {
                        // The current track wasn't the same, so try to find the
                        // one that is now playing within the new playlist
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            // Matching by item first and by uri second lets a reloaded playlist
                            // with new AudioItem objects still find the playing track. For
                            // example, a track at index 4 that sits at index 2 after a refresh
                            // becomes current at 2.
                            currentTrackIndex = newPlaylist.indexOf(currentTrack);

                            // If we can't find the same track, look it up by its uri
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }

                    // An index of -1, or one outside the new playlist, leaves the new playlist's
                    // own current index in place.
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }

                // Preserve the play state
                newPlaylist.playerState = audioService.getState();
            }
            // The start position is reset to 0 each time the service receives a playlist from
            // here.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * useColor -1 asks for the theme's foreground colour. If the theme has no toolbar_theme
     * attribute, activeColor keeps its previous value, which starts as the field's default.
     */
    private void applyToolbarColor(int useColor) {
        if (useColor == -1) {
            int colorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (colorId != 0) {
                Context paletteId = ThemeUtils.getThemedContext(this, colorId);
                useColor = ThemeUtils.getForegroundColor(paletteId);
                activeColor = useColor;
            }
        } else {
            activeColor = useColor;
        }

        // inactiveColor starts equal to activeColor, so without a toolbar theme both mode
        // indicators are drawn in the active colour.
        inactiveColor = activeColor;
        int colorId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (colorId != 0) {
            Context paletteId = ThemeUtils.getThemedContext(this, colorId);
            inactiveColor = ThemeUtils.getSecondaryColor(paletteId, activeColor);
        }

        // Play, pause, previous, next and the time texts use activeColor; shuffle and repeat get
        // inactiveColor here and are repainted by mode in updateShuffleIndicator and
        // updateRepeatIndicator.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }

        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(activeColor);
        }

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView)findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(activeColor);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The broadcast manager must exist before onStart registers the three receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audio187368_activity_title);

        // The control bar is inflated from a ViewStub; View.NO_ID keeps the ids declared inside
        // music_controls, so findViewById(R.id.play) and the rest can find the buttons afterwards.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are cached in fields because updatePlayPauseButtons toggles their visibility
        // on each state change.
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
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the RecyclerView for the playlist portion of the UI
        playlistView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so notifyDataSetChanged calls do not trigger a full relayout of the parent.
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // appNameRes stays -1 until looked up here; the share actions pass it to
        // AppInfo.getAppName for their fallback text.
        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean gettingTrackInfo = false;
        boolean showingTrackInfo = false;
        // These keys mirror the ones written in onSaveInstanceState. A track info lookup that was
        // running at save time is detected by its saved pendingItem, which onSaveInstanceState
        // writes only when non-null.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title shown before a rotation is put back at once, before the service reconnects
            // and updatePlaybackUi may replace it.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restoring these flags lets onCreateOptionsMenu rebuild the refresh action and
            // restart its spinner after a rotation.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If we're launched with "AutoPlayTrack" set, we want to
        // start that track in the playlist automatically.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // AutoPlayTrack defaults to -1, meaning no particular track; onServiceConnected and
            // refreshPlaylistView treat any value of 0 or more as the track to start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Only auto-play if we're not restoring from saved state and not coming
        // from our own notification.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // While the manager is loading or expanding, nothing is built or loaded here. Otherwise an
        // expandable playlist is loaded through the manager and a fixed one is built at once.
        if (!Audio187368_PlaylistManager.isLoadingOrExpanding(this)) {
            // Whether the track list is expandable is decided from the type and file arrays; only
            // an expandable list goes through the manager.
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Audio187368_track_types,
                    R.array.Audio187368_track_files);

            if (playlistExpandable) {
                // Load the saved playlist; reload immediately if track info was being shown or fetched.
                needRefreshAction = true;
                // The argument becomes MAX_AGE_MILLISECS: 0 when track info was being shown or
                // fetched, otherwise 86400000 ms, which is 24 hours.
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
            } else {
                // Build the playlist right away from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The expander gets the same name, modes and id as the one built in
                // expandPlaylist, so the two ways of building the playlist stay alike.
                expander.name = "Audio187368/playlist_662278_571588_187368";
                expander = expander.fromResources(
                        this,
                        R.array.Audio187368_track_files,
                        R.array.Audio187368_track_titles,
                        R.array.Audio187368_track_descriptions,
                        R.array.Audio187368_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                // The id is the activity's class name; it is also sent as PLAYLIST_ID with the
                // download-and-play intent.
                expander.id = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // A fresh launch recomputes the flags; a restored instance keeps the ones read from
            // the bundle above.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Audio187368_track_types,
                        R.array.Audio187368_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion still running shows the refresh spinner again.
            if (Audio187368_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Set the volume control stream to the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Record the display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // The rotation is kept in displayRotation; -1 stays when no display is available.
            displayRotation = display.getRotation();
        }

        // Theme colours are applied first; a palette swatch arriving later through
        // onToolbarSwatchReady overrides them.
        applyToolbarColor(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list scroll position, player state and current track are written to the activity's
        // preferences whenever the screen leaves the foreground.
        savePlaybackState();

        // Note that we're no longer retaining our current state to account for a rotation.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // pendingItem is only stored when a lookup is running; a missing key makes onCreate read
        // null and treat no lookup as pending.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown. Otherwise no
        // TrackInfoScrollY is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            // Returning from the system write-settings screen, resultCode is not used: permission
            // is checked again with canWriteSettings. If granted and a request is still pending,
            // the chain moves on to the storage permission step; if not, the pending request is
            // dropped.
            case REQUEST_WRITE_SETTINGS: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionRequestTrack);
                    }
                } else {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // If the playlist is expandable, try refreshing it.
        if (playlistExpandable) {
            // AdManager.reset runs only for expandable playlists, before the refresh requests.
            AdManager.reset();
            PlaylistStatus refreshStatus = Audio187368_PlaylistManager.readStatus(this);
            if (refreshStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (refreshStatus == PlaylistStatus.SAVED) {
                // If we already have something saved, load it.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Get the current audio type
        playerType = PodcastPreferences.getPlayerType(this);

        // Start the service
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev571588.app662278.audio.action.START", null, this, AudioService.class);
            // The start intent always asks for player type 0, whatever playerType was read above.
            intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds bindService's return value, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // it and nulls the field, so a start and stop always pair up.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Until the service connects this shows the idle state (no track, 0:00, seek bar
        // disabled); onServiceConnected calls it again with real values.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist in the background
        if (playlistExpandable && !Audio187368_PlaylistManager.isSavingOrExpanding(this)) {
            // Only an expandable playlist is persisted, and not while the manager is saving or
            // expanding.
            savePlaylist();
        }
        // The cache sync task works on activity fields, so it is cancelled before the services it
        // uses are unbound.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceBinding is included so a bind still waiting for onServiceConnected is released
        // too.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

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

        // stopTimeBlink needs the time view to make it visible again; without the view the blinker
        // is just stopped.
        if (currentTimeView != null) {
            stopTimeBlink();
        } else if (blinker != null) {
            blinker.stop();
        }
        // These cached views are dropped so the next setTrackTitle and updatePlaybackUi look them
        // up again.
        trackTitleView = null;
        seekBar = null;

        // Any refresh spinner is stopped; onRestart may start a new expansion, which expands it
        // again.
        collapseRefreshAction();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // The track info view is inflated once per dialog creation and reused by
            // onPrepareDialog on each showing. Both OK and cancel clear showingTrackInfo, so
            // onSaveInstanceState no longer stores the dialog as shown.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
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
                return dialog;

            // Cancelling the progress dialog cancels the running lookup and forgets pendingItem.
            // Removing the dialog makes the next showDialog create a fresh one.
            case DIALOG_LOADING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                                }
                            }
                        }
                );
                return progressDialog;

            default:
                break;
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case DIALOG_TRACK_INFO:
                // Each section (artist, album, year, live info, description) has a heading, a
                // divider line and a text; an empty or null value hides all three, so the dialog
                // shows only fields that have data.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title is replaced by the track_has_no_title string rather than
                        // left blank.
                        String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleText.setText(title);
                    }

                    View artistTitle = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistTitle != null) {
                            artistTitle.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    View albumTitle = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumTitle != null) {
                            albumTitle.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    View yearTitle = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearTitle != null) {
                            yearTitle.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastTitle = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastTitle != null) {
                            shoutcastTitle.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    View descriptionTitle = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text; scrolling right away would act on the old height.
                                // The offset is the one saved across rotation, or 0 after a new
                                // lookup.
                                scrollView.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                scrollView.scrollTo(0, trackInfoScrollY);
                                            }
                                        }
                                );
                            }
                        }
                    } else {
                        if (descriptionTitle != null) {
                            descriptionTitle.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // The lookup starts here, each time the progress dialog is prepared, using pendingItem
            // set by the context menu or restored from the bundle.
            case DIALOG_LOADING_TRACK_INFO: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // For a live stream whose uri equals lastBadHtml, no network lookup is
                        // made and the info is shown at once from the item alone.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            LoadListener task = new LoadListener(new Audio187368TrackResultCallback(this, item));
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else if (handler != null) {
                            handler.post(new Audio187368ShowTrackInfoRunnable(this, item));
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoCallback callback = new Audio187368TrackInfoLoadedCallback(this, item);

                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;

                            try {
                                String path = item.uri;
                                // Assets live under the playlist's folder when it has one; for
                                // example folder "music" and uri "a.mp3" open "music/a.mp3".
                                String folder = (playlist != null) ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    path = folder + "/" + path;
                                }
                                AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                                task.execute(assetFileDescriptor);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Audio187368TrackInfoErrorRunnable(this));
                                }
                            }
                        } else {
                            // Items that are not assets are looked up by their uri through
                            // StreamInfoTask, with the same callback as assets.
                            StreamInfoTask task = new StreamInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, for example a restored dialog whose lookup was already
                    // finished, the progress dialog is removed on the next loop pass.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_LOADING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Rows outside the playlist get no menu at all.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry's group id names the action and its item id carries the row position; for
            // example "Share" on row 5 is group 4, id 5, which onContextItemSelected splits apart
            // again.
            menu.add(CONTEXT_MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony, checked by hasPhoneService; the other sound
        // entries only need their allow flags.
        if (ringtoneAllowed && hasPhoneService()) {
            menu.add(CONTEXT_MENU_SETRINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationSoundAllowed) {
            menu.add(CONTEXT_MENU_SETNOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmSoundAllowed) {
            menu.add(CONTEXT_MENU_SETALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(CONTEXT_MENU_SEND_TO, position, 0, R.string.audio_context_menu_share);
        }
        // The four cache entries appear only for downloadable items that are not live streams; the
        // reset entry is added for every row.
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            menu.add(CONTEXT_MENU_DOWNLOAD_AND_PLAY, position, 0, R.string.audio_context_menu_cache_and_play);
            menu.add(CONTEXT_MENU_DOWNLOAD, position, 0, R.string.audio_context_menu_cache);
            menu.add(CONTEXT_MENU_CANCEL, position, 0, R.string.audio_context_menu_uncache);
            menu.add(CONTEXT_MENU_DELETE_CACHED, position, 0, R.string.audio_context_menu_delete);
        }
        menu.add(CONTEXT_MENU_RESET_POLLING, position, 0, R.string.audio_context_menu_reset);
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled so its callback cannot reach a destroyed activity's
        // dialogs.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int id = item.getItemId();
        switch (id) {
            case R.id.refresh:
                // The scroll position is saved first so the refreshed list can be scrolled back to
                // the same row by refreshPlaylistView.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // The shuffle choices leave handled false, so super.onOptionsItemSelected also
            // receives them after the mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // Repeat choices are applied only when a playlist exists; without one they fall
            // through to the superclass.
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

            case R.id.goto_current_track:
                // This entry always answers with the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share: {
                String status = "";
                // A prepared player supplies its now-playing text unless it is the no_track
                // placeholder; a remote current item adds its uri. Without a prepared player the
                // playlist's current item is described instead.
                if (audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        status = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (status.length() > 0) {
                            status += " ";
                        }
                        status += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    status = describeItem(playlist.getCurrentItem());
                }

                // The app name is the fallback when neither source produced text, for example when
                // the player is prepared but shows no_track and the item is not remote.
                if (status.length() == 0) {
                    status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                startActivity(sendIntent);
                handled = true;
            } break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // The checked shuffle and repeat entries are taken from the stored preferences on
                // every menu preparation, so they follow changes made with the control bar
                // buttons.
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
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                // Modes other than ONE_TRACK and ALL_TRACKS leave the "off" entry checked.
                switch (repeatMode) {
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
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // The permission request codes equal the ringtone request codes 1 to 3, so the grant
            // result can be mapped straight to a RingtoneManager type; a denial does nothing.
            case REQUEST_WRITE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_WRITE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_WRITE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared after any result, including codes passed on to the
        // superclass.
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the row position, set in onCreateItemContextMenu, and the group id
        // holds the action.
        int position = item.getItemId();

        if (position == CONTEXT_ITEM_NONE) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            case CONTEXT_MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // Show track info
                        item2.type.isLiveStream();
                        // Setting pendingItem before showDialog is required: onPrepareDialog for
                        // the progress dialog reads it to start the lookup.
                        pendingItem = item2;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                break;

            case CONTEXT_MENU_SETRINGTONE:
                if (ringtoneAllowed) {
                    // Changing a system sound needs write-settings access first; without it
                    // requestWriteSettings sends the user to the system screen and
                    // onActivityResult resumes the request.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_RINGTONE, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_RINGTONE, position);
                    }
                }
                break;

            case CONTEXT_MENU_SETNOTIFICATION:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_NOTIFICATION, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_NOTIFICATION, position);
                    }
                }
                break;

            case CONTEXT_MENU_SETALARM:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_WRITE_ALARM, position);
                    } else {
                        requestWriteSettings(REQUEST_WRITE_ALARM, position);
                    }
                }
                break;

            case CONTEXT_MENU_SEND_TO:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    String status = "";
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            // describeItem wraps its text in listening_to, so the app-name
                            // fallback below is used only if that gives an empty string.
                            status = describeItem(item2);
                            if (status.length() == 0) {
                                status = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, status);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Download through the cache service and start playing once done
                        int requestId = RequestCodes.next();
                        Playlist playlist = this.playlist;
                        String title = item2.title;
                        Intent startPlayerIntent = new Intent("com.mivorio.dev571588.app662278.audio.action.PLAY", null, this, AudioService.class);
                        startPlayerIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", position);
                        startPlayerIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            // The playlist id, manager prefix and a load intent for the saved
                            // playlist file travel with the play intent, so the service can obtain
                            // the playlist through the manager.
                            startPlayerIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_ID", playlist.id);
                        }
                        startPlayerIntent.putExtra(
                                "com.mivorio.dev571588.app662278.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio187368_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            startPlayerIntent.putExtra("com.mivorio.dev571588.app662278.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio187368_PlaylistManager.buildLoadIntent(
                                this,
                                "Audio187368_playlist.json");
                        // Each PendingIntent gets a fresh request code from RequestCodes.next, so
                        // with flags 0 it is not matched to an earlier PendingIntent carrying
                        // older extras.
                        startPlayerIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestId, startPlayerIntent, 0);
                        if (pendingIntent != null) {
                            // The bound cache service is called directly; while unbound the same
                            // download goes through a DOWNLOAD intent with AUTOPLAY set and the
                            // same PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item2.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", item2.uri);
                                intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // A plain download queues the uri on the bound service, or sends a
                        // DOWNLOAD intent with AUTOPLAY false when unbound.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item2.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case CONTEXT_MENU_CANCEL:
                // Cancelling a download needs the bound cache service; there is no intent fallback
                // for it.
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // Cancel the download
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;

            case CONTEXT_MENU_PLAY:
            case CONTEXT_MENU_PLAY_IMMEDIATELY:
                playTrack(position);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case CONTEXT_MENU_PAUSE:
                // Pause and stop act only when this row is the current track of the playlist the
                // service is playing; otherwise they do nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CONTEXT_MENU_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            // Resetting sets the stored progress of the track to 0, and for the track now playing
            // also seeks the player to 0 and turns off auto resume.
            case CONTEXT_MENU_RESET_POLLING:
                // Reset the playback position of the selected track
                if (audioService != null && playlist != null) {
                    boolean reset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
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
                    // Rows are redrawn only when a progress value was actually reset, so the row
                    // reflects the new position.
                    if (reset) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case CONTEXT_MENU_DELETE_CACHED:
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(position);
                    if (item2 != null) {
                        // Delete the cached item
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item2.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", item2.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            default:
                // Unknown groups go to the superclass; every handled group returns true.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED".equals(action)) {
                String playerStateName = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.STATE");
                intent.getIntExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                // The state arrives as an enum name and is converted with valueOf.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerStateName);
                switch (playerState) {
                    // While preparing, the title is taken from the service, the pause button is
                    // shown and the progress is set back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    // When stopped, the title is blanked unless it already reads no_track, so the
                    // placeholder stays visible.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Blank out the title unless it already shows "no track"
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the whole control bar, which also sets the seek bar
                        // maximum and starts the one-second progress polling.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        // Paused shows the play button and starts blinking the current time.
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so each row can show the new playing
                // or paused state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are skipped while seekBar is null, as it is after onStop until
                // updatePlaybackUi finds it again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev571588.app662278.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. A non-empty text arriving while the player is
                // stopped becomes "" unless the title shows no_track; for example "Song" while
                // Stopped and titled "Old" becomes "".
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null &&
                            audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev571588.app662278.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message leaves it unchanged.
                String error = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // AudioCacheServiceReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The playlist travels through setLoadedPlaylist, not the intent. The reply comes back as
     * PLAYLIST_SAVED, or as ERROR with ERROR_SAVING.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.action.SAVE", null, this, Audio187368_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187368_playlist.json");
        // The playlist is handed to the manager through the static slot before startService, so it
        // is in place when the manager handles the SAVE intent.
        Audio187368_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    private static String getEventName() {
        // Always gives "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    // Constants
    private static final String PREFS_NAME = "com.mivorio.dev571588.app662278.AudioActivity";

    /**
     * 50 is the activity result code for the write-settings screen. The values 1 to 3 serve both
     * as permission request codes and as the values kept in permissionRequestCode.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int REQUEST_WRITE_RINGTONE = 1;
    private static final int REQUEST_WRITE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_ALARM = 3;

    // Dialog IDs
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOADING_TRACK_INFO = 3;

    // Properties
    private String statusText;

    // Group IDs for ContextMenu items
    private static final int CONTEXT_MENU_SETRINGTONE = 1; // Set Ringtone
    private static final int CONTEXT_MENU_SETNOTIFICATION = 2; // Set Notification Sound
    private static final int CONTEXT_MENU_SETALARM = 3; // Set Alarm Sound
    private static final int CONTEXT_MENU_SEND_TO = 4; // Share
    private static final int CONTEXT_MENU_TRACK_INFO = 6; // Track information
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY = 11; // Download and Play
    private static final int CONTEXT_MENU_DOWNLOAD = 12; // Download
    private static final int CONTEXT_MENU_CANCEL = 13; // Cancel/Stop downloading
    private static final int CONTEXT_MENU_PLAY = 14; // Play
    private static final int CONTEXT_MENU_PLAY_IMMEDIATELY = 15; // Play immediately
    private static final int CONTEXT_MENU_PAUSE = 16;
    private static final int CONTEXT_MENU_STOP = 17;
    private static final int CONTEXT_MENU_RESET_POLLING = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED = 19; // Delete cached file

    /**
     * An item id of -1 carries no row position and is passed straight to the superclass.
     */
    private static final int CONTEXT_ITEM_NONE = -1;

    // Member variables
    int appNameRes = -1;
    private int toolbarColor;
    private boolean retainingInstance;
    /**
     * -1 means no ringtone request is pending; otherwise these hold the request and row across the
     * confirmation dialog, the system settings screen and the permission prompt.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;

    // Timing
    private final static int PROGRESS_DELAY = 1000; // In ms

    // Media related things
    private PlayerType playerType = PlayerType.STREAM;

    // Status UI
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * A single toast is reused, so rapid mode changes replace its text instead of queueing new
     * toasts.
     */
    private Toast toast = null;

    // Playlist
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;

    // Refresh playlist actionbar
    private MenuItem refreshItem;
    /**
     * True when an expansion asked for the spinner before the refresh item existed;
     * onCreateOptionsMenu then expands it.
     */
    private boolean startProgressWhenReady;

    // UI State
    private boolean needRefreshAction;

    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // AudioService related things
    boolean showingTrackInfo;
    private Playlist playlist;
    int trackInfoScrollY;
    private AudioService audioService;
    /**
     * serviceBound is set in onServiceConnected; serviceBinding covers the time between
     * bindService and that callback.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    // Receivers for UI updates
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The sync task started on each cache connection, kept so onStop can cancel it.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * autoPlayOnStart is true only on a fresh launch not opened from the notification;
     * autoPlayTrack -1 means no particular track was requested.
     */
    private boolean playlistExpandable;
    private boolean autoPlayOnStart;
    private int autoPlayTrack = -1;
    private CacheClient cacheClient;
    private int displayRotation = -1;

    /**
     * The service object is taken from the ServiceBinder's serviceRef. Once connected, the UI is
     * refreshed, the playlist is matched with the service's, and any pending autoplay is started.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSameAs ours replaces our object, so the list
                // and the player share one instance with one current index and shuffle order. An
                // empty or missing one is replaced by ours; a different non-empty playlist is left
                // alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Use the service's copy of the same playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack wins over the start-of-launch autoplay of track 0, and
                // both flags are cleared so a reconnection does not play again. Without a playlist
                // yet, refreshPlaylistView handles the autoplay later.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is told about the shared cache file and this screen's own cache
            // file before the sync task starts reading cache records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio187368_cache.dat");
            // Each connection brings the rows' cache records into step with the files.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio187368.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheBound false lets onStart bind again; audioCacheService keeps its reference.
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Asks the manager to load the saved playlist file; the reply arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED in PlaylistManagerReceiver, with the playlist read through
     * getLoadedPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.action.LOAD",
                null,
                this,
                Audio187368_PlaylistManager.class);
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME",
                "Audio187368_playlist.json");
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * The pending playlist is built without fromResources and carries the current modes. The track
     * arrays travel by resource id in the intent, and the spinner starts once the request is sent.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev571588.app662278.Audio187368.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio187368_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio187368/playlist_662278_571588_187368";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The pending playlist goes into the manager's static slot before the intent is sent, in
        // the same way savePlaylist hands over its playlist.
        Audio187368_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio187368_track_files);
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio187368_track_titles);
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio187368_track_descriptions);
        intent.putExtra(
                "com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio187368_track_types);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187368_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to save the result, which is why the
        // PLAYLIST_EXPANDED handler does not call savePlaylist.
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    private void refreshPlaylistView() {
        // Nothing happens before onCreate has found the RecyclerView.
        if (playlistView == null) {
            return;
        }
        // The adapter is created on first use and afterwards given the new playlist, so the
        // RecyclerView keeps its adapter across reloads.
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio187368);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Retrieve the preferences
            int index = prefs.getInt("listIndex", 0);

            // Restore the scroll position of the playlist
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play if requested
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only if the service is stopped, or paused on a different
                // playlist, because && binds before ||. For example, a player paused on this same
                // playlist is left paused rather than restarted.
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed whether or not it played, so later refreshes do
                // not start it again.
                autoPlayTrack = -1;
            } else {
                // Without autoPlayOnStart the method returns here and leaves the flag unchanged.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSame) {
                    playTrack(0);
                }
            }
            autoPlayOnStart = false;
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Figure out which item is the first if the list is filled all the way down
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                // Everything is visible, start at the top
                index = 0;
            }

            // Save the scroll position for next time
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // The player state name and current index are saved with the scroll
                        // position; commit writes synchronously before onPause returns.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives
        // false.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Returns true if we're playing from the current playlist
    private boolean isPlayingPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        switch (id) {
            // Play hands the current playlist to the service and starts the playlist's current
            // index, or index 0 when there is no playlist.
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int position = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", position);
                    intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case R.id.prev:
                // While this playlist is playing, previous and next are sent to the service.
                // Otherwise only the playlist's own index moves and the rows are redrawn to show
                // the new current track.
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
                // state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
                // each step.
                switch (repeatMode) {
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

                break;

            default:
                break;
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when the view is missing, so the text still reaches the saved
        // state and later comparisons.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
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

    private void showToast(String text) {
        // Null or empty text shows no toast.
        if (text == null || text.length() <= 0) {
            return;
        }

        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(text);
            toast.show();
        }
    }

    private void playTrack(int position) {
        // Make sure the current track index is set
        if (playlist != null) {
            // The index is stored on the playlist even when the service is unbound, so the row is
            // marked current and later play actions start from it.
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item comes from the adapter; with no adapter, no item, or no service, nothing is
        // played.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            // Play
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", position);

            // The play intent starts the service; if it is not bound yet the same intent is used
            // to bind, and updatePlaybackUi waits for onServiceConnected.
            startService(intent);
            // The cached title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId = 0;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resourceId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resourceId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resourceId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resourceId);
    }

    private void setRingtone(int position, int type) {
        // The ringtone file is written to external storage, so nothing is attempted unless it is
        // mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // We can't write to external storage, so we can't set the ringtone.
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem ringtone = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (ringtone != null) {
                // Check if we have a live stream
                if (ringtone.type.isLiveStream()) {
                    Toast.makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                } else {
                    // Check if we have a phone service if we're trying to set the ringtone
                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // The item, the playlist folder and the sound type go to
                        // SetRingtoneService, which reports back through SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_ITEM", ringtone);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_TYPE", type);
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

    private boolean timeVisible = false;
    /**
     * Created during field initialisation, so it posts to the thread that built the activity, the
     * UI thread.
     */
    private final Handler handler = new Handler();

    // Toggles the current time display while blinking
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    void stopTimeBlink() {
        // Stopping needs the time view so it can be made visible again; without it the blinker
        // keeps running.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // The seek bar is found lazily here as well, since onStop clears it.
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            // A position of -1 means the service has no position; the time text then shows 0:00.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // The runnable reschedules itself every PROGRESS_DELAY ms only while playing, so
            // polling stops by itself on pause or stop.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(this, PROGRESS_DELAY);
            }
        }
    };

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button is shown only when playing and the service is playing this playlist;
        // otherwise play is shown.
        boolean showPause = isPlaying && isPlayingPlaylist();

        // Figure out which button needs to be visible
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlaybackUi() {
        // The seek bar is looked up afresh on every call, replacing any cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The seek bar is enabled only while the service plays this playlist; any other case
            // shows the idle state.
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    // We have a track, so set the max so we can update the seekbar position
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when no title view is cached, no
                    // status is set, or the status is the no_track placeholder, so an error
                    // message shown as the title stays.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int total = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    setTotalTimeText(total != -1 ? TimeFormatter.format(total) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, PROGRESS_DELAY);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // The listener is replaced on every call. Dragging always updates the time text,
                // but seeks only while this playlist is playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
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
            } else {
                // The idle state disables the seek bar, shows 0:00 for both times, shows no_track
                // as the title and stops the blink.
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Separate from getPreferences, this file holds the shuffle and repeat modes.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The stored name defaults to OFF, so whenever preferences are available the mode
            // comes from them; the fallbacks below apply only if getSharedPreferences returns
            // null.
            String repeat = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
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

    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
        // The mode goes to the service, the local playlist, the indicator and the preferences, so
        // later reads through getRepeatMode see it.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        updateRepeatIndicator(newMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode playbackOrder = null;
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            // The stored name defaults to SEQUENTIAL; like getRepeatMode, the playlist and service
            // fallbacks apply only without preferences.
            String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            playbackOrder = Playlist.ShuffleMode.valueOf(mode);
        }
        if (playbackOrder == null) {
            if (playlist != null) {
                playbackOrder = playlist.shuffleMode;
            } else if (audioService != null) {
                playbackOrder = audioService.getShuffleMode();
            } else {
                playbackOrder = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return playbackOrder;
    }

    private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = newShuffleMode;
            // Turning shuffle on reshuffles the list. Turning it off only changes shuffleMode
            // and does not restore the earlier order.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Turning shuffle on reshuffles the list. Turning it off only changes shuffleMode
                // and does not restore the earlier order.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = newShuffleMode;
            // The service's playlist is shuffled only when its order differs from the local one's,
            // so a service playlist that already has the local order is not shuffled a second
            // time.
            if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(newShuffleMode);
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newShuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode playbackOrder) {
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            int color;
            // SEQUENTIAL sets the plain icon in inactiveColor; SHUFFLE keeps the current icon and
            // colours it with activeColor.
            switch (playbackOrder) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            int color;
            // ONE_TRACK shows the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon,
            // OFF in inactiveColor and ALL_TRACKS in activeColor.
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // This colorPrimary filter is replaced by the activeColor filter applied after
                    // the switch.
                    repeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators() {
        // Both indicators are drawn from the stored preferences, not from the playlist's own
        // fields.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    private void expandRefreshAction() {
        // With no refresh item yet, the request is remembered and onCreateOptionsMenu expands the
        // action once the menu exists.
        startProgressWhenReady = refreshItem == null;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    private void collapseRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The deferred request is cleared too, so a menu built later does not start a spinner for
        // a finished expansion.
        startProgressWhenReady = false;
    }

    private boolean canWriteSettings() {
        // Before API 23 write-settings access is granted at install time, so true is returned
        // without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share clickListener, so callers tell them apart by the which argument; back
        // or outside touches go to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettings(int requestCode, int position) {
        // The request and row are kept in fields because the user leaves for the system settings
        // screen and onActivityResult must resume with them.
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev571588.app662278"));
                            // The system screen's result returns as REQUEST_WRITE_SETTINGS in
                            // onActivityResult; cancelling the dialog or pressing its negative
                            // button clears the pending request.
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
            });
    }

    private void setRingtoneWithPermission(int requestCode, int position) {
        permissionRequestCode = requestCode;
        permissionRequestTrack = position;

        // The ringtone request code doubles as the permission request code, so
        // onRequestPermissionsResult can tell which sound type to set once access is granted.
        if (ContextCompat.checkSelfPermission(
                this,
                "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a confirmation dialog is shown first; its
            // positive button requests the permission with the stored code, and declining clears
            // the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                        Audio187368.this,
                                        new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        permissionRequestCode);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionRequestTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(
                    this,
                    new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            }

            // The request stays pending here; onRequestPermissionsResult finishes it.
            return;
        }

        // With storage permission already held, the sound is set at once and the pending request
        // is cleared.
        switch (requestCode) {
            case REQUEST_WRITE_RINGTONE:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_WRITE_NOTIFICATION:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_WRITE_ALARM:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Filled by updateTrackInfo, shown by onPrepareDialog, and saved and restored with the
     * instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null only while a lookup runs or is about to
     * start.
     */
    AudioItem pendingItem;
    private View trackInfoView;
    MetadataTask trackInfoTask;
    /**
     * Marked volatile, so a value written on another thread is seen by isNewBadHtml on the UI
     * thread.
     */
    volatile String lastBadHtml;

    private boolean isNewBadHtml(String url) {
        // A null url gives false, and so does the url last stored in lastBadHtml; this check does
        // not change lastBadHtml.
        return url != null && !url.equals(lastBadHtml);
    }

    private boolean cachedFileExists(String fileName) {
        // True only with a bound cache service, a non-empty file name and a file present at the
        // path the service builds for it.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    void showTrackInfo(final AudioItem item, final TrackResult result) {
        // The lookup state is cleared right away, so a rotation before the posted work runs does
        // not restart the lookup.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before the fields are filled, and
                    // showingTrackInfo is set before showDialog because onPrepareDialog fills the
                    // views only when it is true; the scroll starts at the top.
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    updateTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the finished lookup, so that the dialog it fills is not taken for one still pending
     * and opens scrolled to the top.
     */
    void refreshTrackInfo() {
        trackInfoTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    private void updateTrackInfo(AudioItem item, TrackResult result) {
        String liveInfo;
        // TrackResult.empty() is compared by reference; a null result or that instance shows only
        // the item's title and description.
        if (result != null && result != TrackResult.empty()) {
            // Fill in the stream statistics we received
            String separator = System.getProperty("line.separator");
            // A song title is added below the item title after a blank line; for example "Radio"
            // and "Tune" give "Radio", a blank line, then "Tune".
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    item.title + separator + separator + result.getSongTitle() :
                    item.title;

            // Any nonzero status is shown as online.
            liveInfo = getString(result.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline);
            // Listener counts, peak, maximum and bitrate follow the status line, one per line, in
            // the live info section.
            liveInfo += separator + getString(
                    R.string.metadata_current_listeners,
                    result.currentListeners, result.uniqueListeners);
            liveInfo += separator + getString(
                    R.string.metadata_peak_listeners,
                    result.peakListeners);
            liveInfo += separator + getString(
                    R.string.metadata_max_listeners,
                    result.maxListeners);
            liveInfo += separator + getString(
                    R.string.metadata_bitrate,
                    result.bitrate);
        } else {
            trackInfoTitle = item.title;
            liveInfo = "";
        }
        trackInfoShoutcast = liveInfo;
        // Artist, album and year are set empty, so onPrepareDialog hides those sections for every
        // lookup.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * These flags gate the ringtone, notification, alarm and share entries and the share action;
     * all start false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareAvailable = false;

    // Brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set before execute; the background work reads the playlist and both services through it.
         */
        Audio187368 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean downloadAllowed = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, currentItem is
                    // AudioItem.empty() and playingThisPlaylist is false, so no row is given a
                    // live playing state.
                    boolean playingThisPlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    // The loop checks isCancelled on each pass, so onStop's cancel ends it between
                    // rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            boolean isCurrent = audioItem.matches(currentItem);
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                // A record marked downloaded whose file is gone, or whose cache is
                                // disabled, is marked not downloaded.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // Queued items are queued again when auto-download is enabled, but
                                // only downloadable items that are not live streams.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current row's state follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused. Any other player state leaves
                            // the row's state as it is.
                            if (playingThisPlaylist && isCurrent) {
                                CacheItem.CacheState status;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setStatus(path, status);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the downloaded flag is reconciled with the files; play
                    // states are left as they are.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String path = audioItem.uri;
                            if (activity.audioCacheService.isTracked(path)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(path);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(path, true);
                                    } else {
                                        activity.audioCacheService.setStatus(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // changed tells onPostExecute whether any cache record was modified.
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean result) {
            // Rows are redrawn only when the task was not cancelled and something changed, so an
            // unchanged cache costs no redraw.
            if (!isCancelled() && result && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
