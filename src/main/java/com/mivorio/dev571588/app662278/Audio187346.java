/*
 * Shows one fixed set of audio tracks and controls their playback through a bound AudioService,
 * keeping rows, seek bar, time labels, title and play or pause buttons in step with the service's
 * broadcasts. An expandable playlist is loaded or expanded by Audio187346_PlaylistManager, whose
 * broadcasts hand back a Playlist that is then synced into the service; a plain one is built at
 * once from resource arrays. onStart binds the audio and cache services and registers the
 * receivers, and onStop undoes each step. Shuffle and repeat modes live in shared preferences and
 * are mirrored onto the playlist, the service and the indicator icons.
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
import android.text.format.DateUtils;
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

public class Audio187346 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sDefaultEnabled = true;
    /**
     * Shared by every instance of the activity; isParentReachable delegates to it.
     */
    private static MivorioActivity.NavigationChecker parentChecker = new MivorioActivity.NavigationChecker();

    /**
     * Managed dialog ids passed to showDialog. onCreateDialog builds each dialog once, and
     * onPrepareDialog refreshes it on every show.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Showing this id is what starts a track info fetch, because onPrepareDialog launches the
     * lookup for pendingItem.
     */
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Obtained in onCreate. Every receiver below is registered on it in onStart and unregistered
     * in onStop, and a null receiver field means that receiver is not registered.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * -1 means the app name resource has not been looked up yet. onCreate fills it once, and the
     * share actions use it for their fallback text.
     */
    int appNameRes = -1;
    /**
     * Remember which sound type and which row a permission flow is for while dialogs and system
     * screens are up. The type is 1 for ringtone, 2 for notification and 3 for alarm, as in the
     * ID_GROUP values. -1 means nothing is pending, and every outcome path resets both.
     */
    private int pendingPermissionType = -1, pendingPermissionTrack = -1;

    private int toolbarColor;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start equal. applyThemeColors replaces activeTint with a theme or toolbar colour and
     * derives inactiveTint from it. The shuffle and repeat icons use inactiveTint when off and
     * activeTint when on.
     */
    private int activeTint = 0xDFFFFFFF,
            inactiveTint = 0xDFFFFFFF;
    private TextView titleView;
    /**
     * Copy of the title text, kept even when the view is absent, so it can be compared with the
     * no_track string and saved in the instance state.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * serviceBound becomes true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is requested. Together they prevent a second bind and tell onStop that
     * unbindService is needed even before the connection has arrived.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private CacheClient cacheClient;
    /**
     * Holds the bindService result from onStart and is set again on connection. onStop unbinds
     * only while it is true.
     */
    private boolean cacheBound = false;
    /**
     * These flags gate the context menu entries for sound settings and sharing, and the share item
     * in the options menu. onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;
    /**
     * Root view of the track info dialog, kept so that onPrepareDialog and onSaveInstanceState can
     * reach its text views and scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical offset of the info dialog's scroll view, saved on recreation and reapplied after
     * layout in onPrepareDialog. The trackInfo strings fill the dialog sections, and an empty or
     * null string hides its heading, line and text.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Track whose info is being fetched. It is non-null while a lookup runs and is saved in the
     * bundle, so onCreate can tell that a lookup was in progress.
     */
    AudioItem pendingItem;
    /**
     * Flipped by each blinker tick so the current time label alternates between visible and
     * invisible.
     */
    private boolean blinkState = false;
    /**
     * Created while the activity is constructed, so posted runnables run on that thread's looper.
     * showTrackInfo and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * A live stream uri equal to this is not fetched again; onPrepareDialog posts
     * ShowTrackInfoTask instead. It is volatile so that writes from another thread are visible
     * here, and it is kept across recreation in the bundle.
     */
    volatile String lastBadHtml;
    /**
     * Track index from the AUTO_PLAY_TRACK intent extra, or -1 when the extra is absent. Either
     * the service connection or refreshPlaylistView plays it once and then resets it.
     */
    private int autoPlayTrack = -1;
    /**
     * playlistExpandable means the list comes from Audio187346_PlaylistManager and is saved and
     * reloaded. autoPlayFirst plays track 0 once on a fresh start that did not come from a
     * notification. retainingConfig is set when the instance is retained for a configuration
     * change and cleared in onPause.
     */
    private boolean playlistExpandable, autoPlayFirst, retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * The running cache sync pass; onStop cancels and drops it.
     */
    private Audio187346.CacheSyncTask cacheTask;
    /**
     * refreshAnimating means an animation was requested before the refresh menu item existed, so
     * onCreateOptionsMenu starts it later. needRefreshAction decides whether the refresh item
     * stays in the menu at all.
     */
    private boolean refreshAnimating, needRefreshAction;
    /**
     * True while the info dialog should show its content. The dialog's OK button and its cancel
     * both clear it.
     */
    boolean showingTrackInfo;
    /**
     * The running info lookup, cancelled on destroy or when the progress dialog is cancelled.
     */
    MetadataTask pendingTask;
    /**
     * The list shown in the rows. On connection it can be replaced by the service's own instance
     * when both describe the same playlist.
     */
    private Playlist playlist;

    private AudioService audioService;
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service through serviceRef. The null checks that follow allow
            // for get() returning nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Controls are refreshed before the playlists are reconciled, so they first reflect
            // the service as found.
            updateControls();
            // A paused track of this playlist is marked by a blinking current time label.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds a non-empty playlist that is the same as ours, that
                // instance replaces ours, so the rows and the service share one object and one
                // current index. An empty or absent service playlist takes ours instead. A
                // different non-empty one keeps playing, and ours is not handed over.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Starting from zero without auto resume applies to the next play request,
                        // not to a track already playing.
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                }
                // An explicit track from the intent wins over autoPlayFirst. Both requests are
                // cleared so that the connection never starts playback twice.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // The indicator icons follow the stored preferences, not the modes the service
            // reports.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // changeCurrentFile and mergeFile both run before the sync task starts, so the pass
            // reads the records they leave behind.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio187346_cache.dat");
            // Each connection brings the rows' cache records into step with the files.
            cacheTask = new CacheSyncTask();
            // The task reaches the activity only through this field, so the field must be set
            // before execute.
            cacheTask.activity = Audio187346.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The bound flag and the client are dropped; the next onStart binds again.
            cacheBound = false;
            cacheClient = null;
        }
    };

    /**
     * Each run flips the current time label between visible and invisible. The blinker is started
     * when this playlist is paused and stopped by resetBlink, which leaves the label visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) currentTimeView.setVisibility(View.VISIBLE);
                else currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second and writes the position to the seek bar and time label,
     * showing "0:00" for a position of -1. It reschedules itself on the seek bar only while the
     * service is playing, so the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                // Keep progress bar updated until playback stops
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Lowercases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsCategory() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds as the age limit. The manager answers by broadcast: PLAYLIST_LOADED hands over
     * a playlist, and PLAYLIST_NOT_LOADED makes the receiver expand the list from resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.action.LOAD",
                null, this, Audio187346_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187346_playlist.json");
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds a named playlist from the expander, without the fromResources step that onCreate
     * uses, with the stored shuffle and repeat modes. It publishes that playlist as the manager's
     * current one before sending the resource array ids and the save flag. Completion arrives as
     * PLAYLIST_EXPANDED or ERROR, and the receiver then stops the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio187346_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio187346/playlist_662278_571588_187346";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio187346_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio187346_track_files);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio187346_track_titles);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio187346_track_descriptions);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio187346_track_types);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187346_playlist.json");
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Builds "title (album, artist, year)" using only the parts that are present. For example,
     * title "Song", artist "Band", year "1999" gives "Song (Band, 1999)". With no title, the URI
     * alone is used, and isRemote appends the URI after a space. The result is always
     * wrapped in R.string.listening_to, even when nothing was found.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    // The album comes first, then the artist, then the year, each after ", ". For
                    // example, album "LP", artist "Band" and year "1999" give "Song (LP, Band,
                    // 1999)".
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    }
                    else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                nowPlaying = title;
                // Remote items also carry their URI, so shared text names the stream.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Setting a sound first needs external storage write access. The request type doubles as the
     * permission request code, and onRequestPermissionsResult maps it back to a ringtone type,
     * taking the row from pendingPermissionTrack. When access is already granted, the sound is set
     * at once and the pending pair is cleared.
     */
    private void requestPermissionThenSet(final int requestType, final int track) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = track;

        int permissionStatus = ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the system asks for a rationale, the user sees it first. OK requests the
                // permission with the stored type as the request code, while the other button or
                // backing out clears the pending pair.
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio187346.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        break;
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        }
        else {
            // Codes 1, 2 and 3 map to the RingtoneManager types. Any other code sets nothing but
            // still clears the pending pair.
            switch (requestType) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to handler so that it runs on
     * handler's looper. The posted step dismisses the progress dialog, fills the trackInfo fields
     * from the item and the optional stream result, and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(DIALOG_PROGRESS);
                    String shoutcastInfo = "";
                    // info is compared by reference with the value from TrackResult.empty().
                    // When a current song is known, it follows the title after two line
                    // separators.
                    if (info != null && info != TrackResult.empty()) {
                        String nl = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? (item.title + nl + nl + info.getSongTitle()) : item.title;
                        // Station details are stacked one per line: online or offline (a nonzero
                        // status counts as online), current and unique listeners, then peak,
                        // maximum and bitrate.
                        shoutcastInfo =
                                getString((info.status != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + nl +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcastInfo;
                    // Only the title, station details and description are filled here. Artist,
                    // album and year are blanked, so their sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New info opens scrolled to the top.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The lookup is over, so it is neither saved as one in progress nor cancelled later.
     */
    void resetTrackInfoState() {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * Newly filled info opens scrolled to the top.
     */
    void updateTrackInfoDisplay() {
        trackInfoScrollY = 0;
    }

    /**
     * A null uri is never new; any other uri is new unless it equals lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Hands newPlaylist to the service, carrying the current track over when the service's list
     * isSameAs newPlaylist but is not isEqualTo the activity's list. A service list that is not
     * the same as newPlaylist makes the method return without handing anything over. When the
     * service has no playlist, newPlaylist is handed over directly. In both callers, the field
     * playlist already is newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept while its item still matches the service's
                    // current item. Otherwise the current item is looked up in newPlaylist, first
                    // as an item and then by uri. For example, if the service is at index 3 but
                    // its current item is at 5 in newPlaylist, newPlaylist moves to 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // When the item is not found (-1), newPlaylist keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // newPlaylist takes over the service's playback state, which savePlaybackState
                // later stores.
                newPlaylist.playerState = audioService.getState();
            }
            // Reached with or without a service playlist; only the early return skips it.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is created lazily and reused, so each message replaces the text of the same toast.
     * Null or empty messages show nothing.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Named preferences holding REPEAT_MODE and PLAYLIST_MODE. The list position and current track
     * go to getPreferences instead, which is private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev571588.app662278.AudioActivity", MODE_PRIVATE);
    }

    /**
     * OFF shows the plain repeat icon in the inactive tint. ONE_TRACK shows the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the active tint. Any other value falls back to the
     * plain icon in the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIcon != null) {
            int drawId = R.drawable.ic_repeat_black_24dp,
            activeColor;
            switch (repeatMode) {
                case OFF:
                    activeColor = inactiveTint;
                    break;
                case ONE_TRACK:
                    drawId = R.drawable.ic_repeat_one_black_24dp;
                    activeColor = activeTint;
                    break;
                case ALL_TRACKS:
                    activeColor = activeTint;
                    repeatIcon.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(drawId));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIcon.setImageDrawable(getResources().getDrawable(drawId));
            repeatIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, redraws the icon and stores the mode name
     * with commit, which writes before it returns. The menu passes no message, so only the
     * indicator button shows a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * SEQUENTIAL resets the drawable and dims it. SHUFFLE keeps the current drawable and uses the
     * active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIcon != null) {
            int activeColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    activeColor = inactiveTint;
                    break;
                case SHUFFLE:
                    activeColor = activeTint;
                    break;
                default:
                    shuffleIcon.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleIcon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The activity's playlist is reshuffled every time SHUFFLE is chosen. The service's playlist
     * gets the mode too, but is shuffled only when there is no activity playlist or hasSameOrder
     * reports a different order. A list already in our order, including the same instance, is
     * therefore not shuffled a second time.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist =
                (audioService == null) ? null : audioService.getPlaylist();
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument. The
     * cancel listener covers dismissal by back or an outside touch, which sends no click.
     */
    private void showChoiceDialog(String msg,
            DialogInterface.OnClickListener onClickListener,
            DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create();
        if (dialog != null) {
            dialog.show();
        }
    }

    /**
     * Pause is visible only while playing when this playlist is the service's. Otherwise play is
     * visible, so exactly one of the two shows. Buttons are found lazily, and missing ones are
     * skipped.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean thisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (thisPlaylist) {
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
            if (thisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Checks run in this order, and each failure shows a long toast: storage not mounted, no
     * playlist, no item at the position, a live stream, or a ringtone on a device without
     * telephony. An item that passes goes to SetRingtoneService with the playlist folder and the
     * RingtoneManager type. getSoundTypeName, used in the first two messages, throws for any other
     * type.
     */
    private void setAsSound(int position, int ringtoneType) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ?
                            playlist.getItem(position) : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // Can't use a streaming source as a ringtone or alarm
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // A ringtone needs telephony; notification and alarm sounds do not.
                if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            }
            else {
                Toast.makeText(this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(stringId);
    }

    /**
     * The playlist is published through the manager's static setter before the SAVE intent is
     * sent, because the intent itself carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.action.SAVE",
                null, this, Audio187346_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187346_playlist.json");
        Audio187346_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stops blinking and leaves the current time visible. If the time view has not been found yet,
     * it does nothing, not even stopping the blinker.
     */
    private void resetBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusText is updated even when the title view cannot be found, so the saved state still
     * holds the text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The seek bar is looked up again on every call because onStop drops it. Without a service, or
     * while another playlist plays, the controls are reset to zero and no_track and the rows are
     * redrawn. Otherwise the bar is enabled. Once the service is prepared, the range, position,
     * labels and the once-a-second updater are set up; an unprepared service only sets progress 0.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                resetBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is overwritten only when it shows nothing or no_track, or when
                    // playTrack cleared titleView to request a fresh title.
                    if (titleView == null || (statusText == null ||
                            statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int curPos = audioService.getCurrentPosition();
                    if (curPos != -1) {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    // A duration of -1 shows "0:00".
                    int maxPos = audioService.getDuration();
                    if (maxPos != -1) {
                        setTotalTimeText(TimeFormatter.format(maxPos));
                    }
                    else {
                        setTotalTimeText("0:00");
                    }

                    // Keep progress bar updated until playback stops
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Each call replaces the previous listener. A user drag seeks only while this
                // playlist plays, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // Update seek position if this playlist is running
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE means none.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before API 23 this access is granted at install; from API 23 on, Settings.System.canWrite
     * decides.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Offers the system screen for this package's write settings access, opened with request code
     * 50. onActivityResult continues with requestPermissionThenSet once access is granted. The
     * other button or cancel clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestType, final int track) {
        pendingPermissionType = requestType;
        pendingPermissionTrack = track;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                        Uri.parse("package:com.mivorio.dev571588.app662278"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                }
        );
    }

    /**
     * True only when there is a service, a playlist, and a service playlist that isSameAs ours.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reads the stored mode name, defaulting to OFF. Enum.valueOf throws IllegalArgumentException
     * for a name that is not a mode. The fallbacks to the playlist, the service and OFF apply only
     * when no preferences object exists.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = (prefs == null) ? null : Playlist.RepeatMode.valueOf(
                prefs.getString("REPEAT_MODE",
                        Playlist.RepeatMode.OFF.name()));
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Follows the same rules as getRepeatMode, with SEQUENTIAL as the default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = (prefs == null) ? null :
                Playlist.ShuffleMode.valueOf(prefs.getString(
                        "PLAYLIST_MODE",
                        Playlist.ShuffleMode.SEQUENTIAL.name()));
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Marks the index as current, then stops if the adapter yields no item for it. Otherwise the
     * service gets this playlist from position zero without auto resume, a play intent carrying
     * the index is started, and the service is bound if it is not bound yet. When it is already
     * bound, the controls are refreshed at once.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item == null) {
            return;
        }
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing the cached view makes updateControls take the service's now playing text as
            // the title.
            titleView = null;
            // Without a binding, the play intent itself is used to bind; the connection callback
            // then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                updateControls();
            }
        }
    }

    @Override
    public void onItemClick(int adapterPosition) {
        // RecyclerView reports -1 (NO_POSITION) for a row that is no longer in the adapter.
        if (adapterPosition < 0) {
            return;
        }
        playTrack(adapterPosition);

        getAnalyticsCategory();
        getActivityTitleForAnalytics();
    }

    private void setTotalTimeText(String seconds) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(seconds);
        }
    }

    private void setCurrentTimeText(String seconds) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(seconds);
        }
    }

    /**
     * When the refresh item exists, its action view is expanded now. Otherwise the request is
     * remembered so that onCreateOptionsMenu starts it once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
        else {
            refreshAnimating = true;
        }
    }

    /**
     * Also clears the remembered request, so a later menu rebuild does not restart the animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Stores the first fully visible row in this activity's preferences, or 0 when no row is fully
     * visible. With a playlist, it also stores the player state name and the current index.
     * refreshPlaylistView scrolls back to the stored row.
     */
    void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences sharedPrefs = getPreferences(MODE_PRIVATE);
            if (sharedPrefs != null) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                if (editor != null) {
                    editor.putInt(SAVED_LIST_INDEX, index);
                    if (playlist != null) {
                        editor.putString(SAVED_PLAYBACK_STATE, playlist.playerState.name());
                        editor.putInt(SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The first call creates the adapter, with this activity as row click and context menu
     * listener; later calls only swap the playlist. The list then scrolls to the saved row. Auto
     * play runs only when the service is stopped, or paused on another playlist, so a track
     * already playing is not restarted. When a playlist and a service exist, both auto play
     * requests are cleared whether or not anything played.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_audio187346));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt(SAVED_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist)) {
                    // The requested index is used as is; playTrack returns early if the adapter
                    // has no item there.
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayFirst) {
                boolean isPlayingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isPlayingPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Background pass that brings each row's cache record into line with the files on disk and
     * with the service's playback. The activity field must be set before execute, and cancellation
     * is checked before each row. The result is a Boolean saying whether any record changed, and
     * onPostExecute redraws the rows only then, and only if the task was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio187346 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            Playlist list = activity.playlist;
            if (list != null && activity.audioCacheService != null) {
                // With caching disabled, every downloaded record counts as having no file.
                boolean dontCache = !CacheSettings.isCacheEnabled(),
                        autoCache = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = list.isSameAs(activity.audioService.getPlaylist());
                    // Against another playlist, rows are compared with AudioItem.empty(), so no
                    // row counts as current.
                    AudioItem currentItem = isPlayingPlaylist ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A record flagged as downloaded whose file is missing loses the
                                // flag.
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = !dontCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!cacheExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the flag is settled either way:
                                    // the flag is set when the file exists, otherwise the state
                                    // returns to NONE. Both outcomes count as a change.
                                    boolean cacheExists = !dontCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (cacheExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With auto download on, QUEUED records of downloadable, non-live
                                // items are queued with the cache service again.
                                if (autoCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    // Don't let playing or streaming state get stuck
                                    if (!isPlayingPlaylist || !isCurrentItem) {
                                        // A row that is not the current track of the playing list
                                        // drops back to STOPPED.
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // Check playing or paused status if this is the current track
                            if (isPlayingPlaylist && isCurrentItem) {
                                // The current row mirrors the service, showing STREAMING or
                                // PLAYING while playing and PAUSED while paused. A stopped service
                                // leaves the row unchanged. This runs for the current row even
                                // when it has no cache record.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the file checks run; playback states are left alone.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean cacheExists = !dontCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (!cacheExists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cacheExists = !dontCache && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            (new File(activity.audioCacheService.getFilePath(cacheItem.fileName))).exists();
                                    if (cacheExists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            return (Boolean) updated;
        }

        @Override
        protected void onPostExecute(Object obj) {
            // The background result arrives as a boxed Boolean.
            boolean updated = (Boolean) obj;
            if (!isCancelled() && updated) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives the audio service's broadcasts, registered in onStart. Everything is ignored unless
     * this playlist is the service's, so playback of another list never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.STATE");
                intent.getIntExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                // Enum.valueOf maps the state name. Each listed state sets the buttons, the
                // blinking and the labels, and the rows are redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);
                        resetBlink();

                        // Stopping blanks the title unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        // Playing refreshes everything through updateControls, which also restarts
                        // the position updater.
                        updateControls();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused keeps the position and blinks the time label instead.
                        if (blinker != null) blinker.start();
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED".equals(action)) {
                // A seek broadcast moves the bar and label only once the seek bar has been found.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev571588.app662278.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While the service is stopped and a real title is
                // showing, the new text is blanked, so item changes do not appear as now playing.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    // Don't display item changed messages while playback is stopped
                    nowPlaying = "";
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev571588.app662278.broadcast.ERROR".equals(action)) {
                // An error message, when present, replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's answers. Load and expand both adopt the manager's current
     * playlist with the stored modes, sync it into the service and redraw the rows and icons; load
     * also saves the list back and refreshes the controls. A failed load triggers an expansion
     * from resources, and expansion success or failure stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingPlaylist;
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            if ("com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is replaced: true when the service holds no playlist
                // or one that isSameAs the old one.
                isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio187346_PlaylistManager.getCurrentPlaylist();
                // Without a current playlist from the manager, nothing changes.
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The stored preferences override the modes in the loaded file.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Only the load branch saves the list back, after it has been synced into the
                    // service.
                    savePlaylist();

                    // Handed over again even when syncServicePlaylist returned early, so the
                    // service follows the new instance whenever it was playing our list or none.
                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateControls();
                    // After a reload, a paused track of this playlist keeps blinking.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) blinker.start();
                    }
                }
            }
            else if ("com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist file that could not be loaded is replaced by one expanded from the
                // resource arrays.
                expandPlaylist();
            }
            else if ("com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlayingPlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                repeatMode = getRepeatMode();
                shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio187346_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when no playlist came back.
                stopRefreshAnimation();
            }
            else if ("com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            }
            else if ("com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra is an enum name, and Enum.valueOf throws for unknown names.
                    // Only an expansion error needs action here, which is to stop the refresh
                    // animation.
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187346_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        return parentChecker.isReachable(this, "material");
    }

    /**
     * -1 means no tint colour; any other value becomes the control bar background. Theme colours
     * then follow the primary text colour, where -1 means derive them from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int tintColor, int primaryTextColor) {
        if (tintColor != -1) {
            toolbarColor = tintColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(primaryTextColor);
    }

    /**
     * With -1, the foreground colour of the toolbar theme becomes the active tint when the theme
     * attribute resolves; otherwise activeTint keeps its value. The inactive tint is the theme's
     * secondary colour for it, or equal to it without a theme. Play, pause, previous, next and the
     * labels get the active tint; shuffle and repeat get the inactive one until their icons are
     * updated for the current modes.
     */
    private void applyThemeColors(int accentColor) {
        if (accentColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                accentColor = ThemeUtils.getForegroundColor(
                        ThemeUtils.getThemedContext(this, themeId));
                activeTint = accentColor;
            }
        }
        else {
            activeTint = accentColor;
        }

        inactiveTint = activeTint;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            inactiveTint = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, themeId), activeTint);
        }

        // Set an accent color for these buttons
        ImageView iconView = (ImageView) findViewById(R.id.play);
        if (iconView != null) {
            iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.pause);
        if (iconView != null) {
            iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
        iconView = (ImageView) findViewById(R.id.prev);
        if (iconView != null) {
            iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.next);
        if (iconView != null) {
            iconView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iconView != null) {
            iconView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        iconView = (ImageView) findViewById(R.id.indicator_repeat);
        if (iconView != null) {
            iconView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Builds the controls and restores saved dialog and refresh state, then picks the playlist
     * source: a load through the manager for expandable lists, or an immediate build from the
     * resource arrays. Services and receivers are not touched here; onStart binds and registers
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio187346_activity_title);

        // The control bar is inflated from its stub before any control is looked up. With NO_ID,
        // the inflated root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        // The layout must contain this view; it is used without a null check here and in many
        // other methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        boolean gettingTrackInfo = false;
        // A recreated activity restores the info dialog text and scroll, any lookup in progress,
        // the title and the refresh flags.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            gettingTrackInfo = pendingItem != null;

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(SAVED_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(SAVED_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SAVED_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Only a fresh start that did not come from a notification plays the first track by
        // itself.
        autoPlayFirst = savedInstanceState == null && !fromNotification;

        // If the manager is already loading or expanding, it is left to finish and its broadcast
        // delivers the playlist. Otherwise an expandable list is loaded from its saved file, and a
        // plain list is built here synchronously and shown at once.
        if (!Audio187346_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio187346_track_types, R.array.Audio187346_track_files);
            if (playlistExpandable) {
                // Expandable lists keep the refresh item in the menu.
                needRefreshAction = true;
                // Accept a saved playlist up to one day old unless track info is involved
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            }
            else {
                // fromResources returns the expander to use, so its result is reassigned.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio187346/playlist_662278_571588_187346";
                expander =
                        expander.fromResources(this, R.array.Audio187346_track_files,
                R.array.Audio187346_track_titles, R.array.Audio187346_track_descriptions,
                R.array.Audio187346_track_types);
                expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.id = getClass().getName();

                Playlist expandedPlaylist = expander.build();
                playlist = expandedPlaylist;
                refreshPlaylistView();
            }
        }
        else {
            // The flags are derived fresh only on a first start; after recreation the bundle's
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio187346_track_types, R.array.Audio187346_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion shows the refresh animation.
            if (Audio187346_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colours from the toolbar theme; onToolbarSwatchReady may supply other
        // colours later.
        applyThemeColors(-1);
    }

    /**
     * Cancels any running info lookup and drops the item and service references before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, linearLayout);
    }

    /**
     * Request code 50 is the write settings screen. Its result code is not consulted;
     * canWriteSettings is checked instead, and when it passes with a request pending, the storage
     * permission step follows.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestPermissionThenSet(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 are the types requestPermissionThenSet used. An empty result array, as from an
     * interrupted request, counts as denied. The pending pair is cleared after every code,
     * including those passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * The scroll position and playback state are stored every time the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retainingConfig = false;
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
     * For expandable lists, the manager's saved status picks the follow-up after a restart:
     * EXPANDED re-expands from resources, SAVED reloads a file up to a day old, and any other
     * status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio187346_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the audio service with a START intent and binds the cache service, each guarded so
     * that a second start does not bind twice, then registers the three receivers. updateControls
     * runs before any connection arrives, so the controls may show the reset state until
     * onServiceConnected refreshes them.
     */
    @Override
    protected void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev571588.app662278.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound takes the bindService result, so a failed bind is retried on the next
            // start.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null. onStop unregisters it and
        // nulls the field, which keeps the registrations paired.
        if (audioReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED");
            updateIntentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED");
            updateIntentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED");
            updateIntentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED");
            updateIntentFilter.addAction("com.mivorio.dev571588.app662278.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, updateIntentFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET");
            updateIntentFilter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, updateIntentFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter updateIntentFilter = new IntentFilter("com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.PLAYLIST_LOADED");
            updateIntentFilter.addAction("com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            updateIntentFilter.addAction("com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.PLAYLIST_SAVED");
            updateIntentFilter.addAction("com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            updateIntentFilter.addAction("com.mivorio.dev571588.app662278.Audio187346.PlaylistManager.broadcast.ERROR");
            updateIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, updateIntentFilter);
            }
        }
        updateControls();
    }

    /**
     * Undoes onStart: saves an expandable list unless the manager is busy saving or expanding,
     * cancels the sync task, unbinds both services and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable &&
                !Audio187346_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still pending also needs unbindService, since bindService has already registered
        // the connection.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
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

        // The time label is left visible, or, without a label, the blinker is at least stopped.
        // The cached views are then dropped so that the next updateControls finds them again.
        if (currentTimeView != null) {
            resetBlink();
        }
        else if (blinker != null) {
            blinker.stop();
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained for a configuration change.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Each time the menu is shown, checks the submenu entries that match the stored modes. Repeat
     * defaults to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleMenu = shuffleMode.getSubMenu();
            if (shuffleMenu != null) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatMenu = repeatMode.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode r = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (r) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = repeatMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Share stays as an always-visible action only when enabled and is removed otherwise. The
     * refresh item is kept only when needed, and a refresh requested before the menu existed
     * starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu options) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.audio_list_options_menu, options);
        // Remove or show the share option
        if (shareMenuEnabled) {
            MenuItem item = options.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            options.removeItem(R.id.share);
        }

        // Show or hide refresh menu item
        if (needRefreshAction) {
            refreshMenuItem = options.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;
            options.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(mi, options, false);
    }

    /**
     * The shuffle entries leave processed false after applying the mode, so the base class also
     * sees them and its result is returned. The repeat entries apply only with a playlist; without
     * one, the base class handles them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode repeatMode;
        Playlist.ShuffleMode shuffleMode;
        boolean processed = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
            case R.id.refresh:
                // The saved row lets refreshPlaylistView scroll back after the expanded list
                // arrives.
                savePlaybackState(); // save last played track & recyclerview position
                expandPlaylist();

                getAnalyticsCategory();
                getActivityTitleForAnalytics();
                processed = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent =
                            new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.repeat_mode_off:
                repeatMode = Playlist.RepeatMode.OFF;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                if (playlist != null) {
                    setRepeatMode(repeatMode, null);
                    processed = true;
                }
                break;
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                processed = false;
                break;
            // The share text prefers the service's now playing text when the service is prepared
            // and the text is not no_track, followed by the URI of a remote item. Next comes the
            // playlist's current item through getNowPlayingText, and last a line naming the app.
            case R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String songTitle = audioService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 &&
                            !songTitle.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, songTitle);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                processed = true;
                break;
        }

        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Play hands our playlist to the service and plays its current index, or 0 without a playlist.
     * Previous and next go to the service while this playlist plays; otherwise they only move the
     * playlist's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX",
                        playlist == null ? 0 : playlist.getCurrentIndex());
                intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                startService(intent);

                getAnalyticsCategory();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffle = getShuffleMode();

            // Alternate between SEQUENTIAL and SHUFFLE
            if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Alternate between OFF, ONE_TRACK, and ALL_TRACKS
            Playlist.RepeatMode repeatMode = getRepeatMode();
            // Each press moves one step along OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast for the new mode; for example, OFF becomes ONE_TRACK with
            // repeating_current_song.
            switch (repeatMode) {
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
            }
        }
    }

    /**
     * Managed dialogs are built once per id and kept until removeDialog. The info dialog's view is
     * kept in trackInfoView so onPrepareDialog can fill it, and dismissing the dialog either way
     * clears showingTrackInfo.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case DIALOG_TRACK_INFO:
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
            case DIALOG_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling cancels the lookup and removes the dialog, so the next show builds a
                // new one and prepares a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every show. For the info dialog, each section of heading, line and text appears only
     * when its string is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistText != null) artistText.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumText != null) albumText.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearText != null) yearText.setVisibility(View.GONE);
                    }

                    View stationHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View stationLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView stationText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (stationHeading != null) stationHeading.setVisibility(View.VISIBLE);
                        if (stationLine != null) stationLine.setVisibility(View.VISIBLE);
                        if (stationText != null) {
                            stationText.setText(trackInfoShoutcast);
                            stationText.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (stationHeading != null) stationHeading.setVisibility(View.GONE);
                        if (stationLine != null) stationLine.setVisibility(View.GONE);
                        if (stationText != null) stationText.setVisibility(View.GONE);
                    }

                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the text has been laid
                                // out; only the description branch restores the scroll.
                                scrollView.post(new Runnable() {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_PROGRESS:
                // The progress dialog starts the fetch for pendingItem on each show. The fetch's
                // callback later fills and shows the info dialog.
                final AudioItem item = pendingItem;
                // With no item, for example after a lookup ended before recreation, the dialog is
                // removed in a posted step rather than while it is still being prepared.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            public void run() {
                                removeDialog(DIALOG_PROGRESS);
                            }
                        });
                    }
                    return;
                }
                // Live streams use LoadListener on the stream uri, unless the uri equals
                // lastBadHtml; in that case ShowTrackInfoTask is posted instead.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        LoadListener htmlTask = new LoadListener(new TrackResultCallback(this, item));
                        pendingTask = htmlTask;
                        htmlTask.execute(new String[]{item.uri});
                    }
                    else if (handler != null) {
                        handler.post(new ShowTrackInfoTask(this, item));
                    }
                }
                else {
                    pendingItem = item;
                    TrackInfoCallback listener = new TrackInfoLoadedCallback(this, item);
                    // Assets are opened through the AssetManager with the playlist folder in
                    // front, so folder "music" and uri "a.mp3" give "music/a.mp3". A null or empty
                    // folder leaves the uri as it is.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        pendingTask = assetTask;

                        try {
                            // We only need the file descriptor
                            String filePath = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                filePath = folder + "/" + filePath;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                        }
                        catch (IOException e) {
                            // The asset could not be opened. The fetch state is cleared and the
                            // progress dialog gives way to an error toast.
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorRunnable(this));
                            }
                        }
                    }
                    else {
                        // Other tracks are read from their uri by StreamInfoTask.
                        StreamInfoTask remoteTask = new StreamInfoTask(listener);
                        pendingTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
                break;
        }
    }

    /**
     * Each entry's item id is the row position and its group id is the action, and
     * onContextItemSelected reads both back. Info is offered for every item; the sound and share
     * entries appear only when allowed, and the ringtone entry also needs telephony. Cache entries
     * appear only for downloadable, non-live items, and an invalid position produces no menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int adapterPosition) {
        if (playlist == null || !playlist.isValidIndex(adapterPosition)) {
            return;
        }
        AudioItem item = playlist.getItem(adapterPosition);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(ID_GROUP_NOT_CACHED, adapterPosition, Menu.NONE, R.string.audio_context_menu_track_info);
        }
        else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
            contextMenu.add(ID_GROUP_RINGTONE, adapterPosition, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(ID_GROUP_NOTIFICATION, adapterPosition, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(ID_GROUP_ALARM, adapterPosition, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            contextMenu.add(ID_GROUP_SHARE, adapterPosition, Menu.NONE, R.string.audio_context_menu_share);
        }
        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
            contextMenu.add(ID_GROUP_FETCH_AT_NEXT_POSITION, adapterPosition, Menu.NONE, R.string.audio_context_menu_cache_and_play);
            contextMenu.add(ID_GROUP_SEEK_NEXT, adapterPosition, Menu.NONE, R.string.audio_context_menu_cache);
            contextMenu.add(ID_GROUP_DELETE_CACHED_FILE, adapterPosition, Menu.NONE, R.string.audio_context_menu_uncache);
            contextMenu.add(ID_GROUP_DELETE, adapterPosition, Menu.NONE, R.string.audio_context_menu_delete);
        }
        contextMenu.add(ID_GROUP_NEXT_RESET, adapterPosition, Menu.NONE, R.string.audio_context_menu_reset);
    }

    /**
     * Group ids that name the context menu actions. Values 1 to 3 double as the permission request
     * codes in requestPermissionThenSet and onRequestPermissionsResult.
     */
    private static final int ID_GROUP_RINGTONE = 1;
    private static final int ID_GROUP_NOTIFICATION = 2;
    private static final int ID_GROUP_ALARM = 3;
    private static final int ID_GROUP_SHARE = 4;
    private static final int ID_GROUP_NOT_CACHED = 6;
    private static final int ID_GROUP_FETCH_AT_NEXT_POSITION = 11;
    private static final int ID_GROUP_SEEK_NEXT = 12;
    private static final int ID_GROUP_DELETE_CACHED_FILE = 13;
    private static final int ID_GROUP_PLAY = 14;
    private static final int ID_GROUP_AUTOPLAY = 15;
    private static final int ID_GROUP_NEXT_PLAY = 16;
    private static final int ID_GROUP_NEXT_STOP = 17;
    private static final int ID_GROUP_NEXT_RESET = 18;
    private static final int ID_GROUP_DELETE = 19;

    /**
     * The item id carries the row position, and -1 belongs to entries not built here. Every group
     * handled below returns true; only unknown groups and -1 go to the base class.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int menuItemGroup = menuItem.getGroupId();
        Intent intent = null;
        AudioItem item;
        switch (menuItemGroup) {
            case ID_GROUP_RINGTONE:
                // Before API 23, or once write settings access exists, only the storage permission
                // step remains.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(ID_GROUP_RINGTONE, position);
                    }
                    else {
                        requestWriteSettingsPermission(ID_GROUP_RINGTONE, position);
                    }
                }
                return true;

            case ID_GROUP_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(ID_GROUP_NOTIFICATION, position);
                    }
                    else {
                        requestWriteSettingsPermission(ID_GROUP_NOTIFICATION, position);
                    }
                }
                return true;

            case ID_GROUP_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestPermissionThenSet(ID_GROUP_ALARM, position);
                    }
                    else {
                        requestWriteSettingsPermission(ID_GROUP_ALARM, position);
                    }
                }
                return true;

            case ID_GROUP_SHARE:
                if (shareAllowed) {
                    String nowPlaying = "";
                    if (playlist != null) {
                        item = playlist.getItem(position);
                        if (item != null) {
                            nowPlaying = getNowPlayingText(item);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appNameRes));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;

            case ID_GROUP_NOT_CACHED:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        item.type.isLiveStream();
                        // Storing pendingItem before showing the progress dialog matters, because
                        // the dialog's preparation starts the lookup for it.
                        pendingItem = item;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case ID_GROUP_PLAY:
            case ID_GROUP_AUTOPLAY: {
                    // Start playing the clicked item
                    playTrack(position);

                    getAnalyticsCategory();
                    getActivityTitleForAnalytics();
                }
                return true;

            case ID_GROUP_DELETE_CACHED_FILE:
                if (playlist != null && audioCacheService != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        // Only the bound cache service is used here; without it, this entry does
                        // nothing but return true.
                        audioCacheService.cancelDownload(item.uri);
                        return true;
                    }
                }
                break;

            case ID_GROUP_DELETE:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null) {
                        // With the cache service bound, its deleteCachedFile runs directly;
                        // otherwise a DELETE intent carries the uri to the service.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        }
                        else {
                            intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI",
                                    item.uri);
                            startService(intent);
                        }
                        return true;
                    }
                }
                break;

            case ID_GROUP_FETCH_AT_NEXT_POSITION:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Both PendingIntents take fresh request codes from RequestCodes.next(),
                        // so PendingIntent.getService does not return an existing one whose intent
                        // matches apart from its extras.
                        int intentId = RequestCodes.next();
                        Playlist plistCopy = playlist;
                        String title = item.title;
                        int trackNumber = position;

                        intent = new Intent("com.mivorio.dev571588.app662278.audio.action.PLAY",
                                null, this, AudioService.class);

                        intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", trackNumber);
                        intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                        if (plistCopy != null) {
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_ID", plistCopy.id);
                        }
                        intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio187346_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev571588.app662278.extra.TITLE", title);
                        }

                        // Create an intent that loads the playlist
                        Intent loadIntent = Audio187346_PlaylistManager.createLoadIntent(this,
                                "Audio187346_playlist.json");
                        // The play intent also carries a PendingIntent that loads the saved
                        // playlist file through the manager.
                        intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(
                                this, intentId, intent, 0
                        );
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadAudio(item.uri, false, true, pendingIntent);
                            }
                            else {
                                intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI",
                                        item.uri);

                                intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getAnalyticsCategory();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                        return true;
                    }
                }
                break;

            case ID_GROUP_SEEK_NEXT:
                if (playlist != null) {
                    item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Queues the download with the bound service, or sends a DOWNLOAD intent
                        // without autoplay when the service is not bound.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(item.uri);
                            return true;
                        }
                        intent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                        intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI",
                                item.uri);

                        intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                break;

            case ID_GROUP_NEXT_PLAY:
                // Acts only when the row is the current track of the playing playlist, sending a
                // pause with position zero and no auto resume.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case ID_GROUP_NEXT_STOP:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case ID_GROUP_NEXT_RESET:
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    // The current track of the playing list is also rewound in the service. Any
                    // other row only has its stored cache progress set to zero, which needs the
                    // cache service. The rows are redrawn whenever something was reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        // Reset position of the current track
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(
                                    playlist.getUri(position), 0);
                        }
                        positionReset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(
                                playlist.getUri(position), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * pendingItem is written only while a lookup runs, so onCreate reads null otherwise. The
     * scroll offset is read from the dialog only while it shows; otherwise the key is absent and
     * onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(SAVED_START_PROGRESS_WHEN_ACTION_READY, refreshAnimating);
        outState.putBoolean(SAVED_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(SAVED_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SAVED_STATUS_TEXT, statusText);
    }

    /**
     * Keys of the saved instance state, read back in onCreate.
     */
    static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    static final String LAST_BAD7_HTML = "LastBad7Html";
    static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final String TRACK_INFO_YEAR = "TrackInfoYear";
    static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final String AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Keys in this activity's own preferences, written by savePlaybackState; refreshPlaylistView
     * reads the list index back.
     */
    static final String SAVED_LIST_INDEX = "listIndex";
    static final String SAVED_PLAYBACK_STATE = "playerState";
    static final String SAVED_CURRENT_TRACK = "currentTrack";
    static final String SAVED_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final String SAVED_NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final String SAVED_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final String SAVED_STATUS_TEXT = "StatusText";
}
