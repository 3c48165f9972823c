/*
 * Runs a playlist screen that plays audio through a bound AudioService and keeps cached downloads
 * in step through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or, when those arrays need expanding, loaded, expanded and saved as a JSON file by
 * Audio187371_PlaylistManager, which hands the result back through a static slot and a local
 * broadcast. Both services are bound in onStart and released in onStop, and three local broadcast
 * receivers registered between those calls carry playback, ringtone and playlist-manager results
 * back into the views. Taps and context-menu choices become intents to the services, with
 * permission dialogs in front of ringtone setting. Shuffle and repeat modes persist in a private
 * preferences file and are pushed into both the local and the service's playlist.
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

import com.mivorio.dev571588.app662278.Playlist.RepeatMode;
import com.mivorio.dev571588.app662278.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as click listener for the player buttons and as item and context-menu listener for the
 * PlaylistAdapter rows, so the adapter is built with this activity in all three roles.
 */
public class Audio187371 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so one checker is shared by every instance; only isParentReachable consults it.
     */
    private static MivorioActivity.NavigationChecker navChecker = new MivorioActivity.NavigationChecker();
    private static boolean trackingEnabled = true;
    /**
     * The same file name goes to the manager's load, save and expand-and-save requests and to the
     * reload intent attached to download-then-play, so all of them read and write one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio187371_playlist.json";
    /**
     * Last text passed to setTrackTitle, kept even when the view is missing; it survives
     * recreation through instance state and is compared with the no_track string before the title
     * is replaced.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Becomes true when onServiceConnected runs and false on disconnect or in onStop.
     */
    private boolean serviceBound = false;
    /**
     * True from the bindService call until onStop; together with serviceBound it keeps onStart
     * from binding twice while a connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set from bindService's return value in onStart, so it is already true before the connection
     * arrives; onStop unbinds whenever it is set.
     */
    private boolean cacheBound = false;
    /**
     * Scroll offset of the track info dialog, captured on save and restored with a posted
     * scrollTo; showTrackInfo and populateTrackInfoDialog reset it to 0.
     */
    int trackInfoScrollY;
    /**
     * These strings hold what dialog 2 shows; showTrackInfo writes them, onSaveInstanceState saves
     * them and onCreate reads them back so an open dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is pending; non-null means dialog 3 is waiting. It is saved under
     * "GettingTrackInfo", so after recreation onCreate knows a lookup was running.
     */
    AudioItem trackInfoItem = null;
    /**
     * Running lookup; the progress dialog's cancel listener and onDestroy cancel it.
     */
    MetadataTask trackInfoTask;
    /**
     * Compared by isNewHtml: a live stream whose uri equals this value skips the network lookup.
     * Being volatile, a write from any thread is seen by the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 is meant to be shown; its OK button and cancel listener clear it, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Preferences file for REPEAT_MODE and PLAYLIST_MODE; the list position and player state go to
     * getPreferences instead, which is a separate file.
     */
    private static final String PREFERENCE_NAME = "com.mivorio.dev571588.app662278.AudioActivity";
    protected RecyclerView recyclerView;
    private CacheClient cacheClient;
    /**
     * True only on a fresh launch that did not come from a notification; cleared once a playlist
     * and the service are both present and a start has been decided.
     */
    private boolean playOnStart;
    /**
     * Whether the track arrays need expanding through the manager; it picks the load path in
     * onCreate and decides whether onRestart reloads and onStop saves.
     */
    private boolean playlistExpandable;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private Toast toast = null;
    /**
     * Both tints start at the same value and are replaced by applyThemeColors in onCreate and
     * onToolbarSwatchReady.
     */
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
     * honours it once the item is found.
     */
    private boolean refreshProgressPending;
    /**
     * These flags gate both the ringtone, notification, alarm and share entries in the row context
     * menu and the matching handlers in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When set, the options menu keeps the share item as an always-shown action with its icon;
     * otherwise the item is removed.
     */
    private boolean showShareAction = false;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra, or -1 for none; it takes
     * precedence over playOnStart and is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    private int toolbarColor;
    /**
     * Resource id for the app name, looked up once in onCreate and used for the fallback share
     * text.
     */
    int defaultTitleId = -1;
    private Blinker blinker;
    /**
     * Next visibility the blinker applies to the current-time label; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, so posted work runs on the UI thread after
     * the current call returns.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Refresh menu item whose action view serves as the spinner; null until the menu is built, or
     * when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Reconciliation task started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the framework asks for a retained non-configuration object and cleared in onPause.
     */
    private boolean retainingInstance;
    /**
     * Request code of a pending sound action (1 ringtone, 2 notification, 3 alarm), or -1 for
     * none; with pendingRingtoneType it carries the action through the settings screen and the
     * permission dialogs.
     */
    private int pendingRequestCode = -1;
    /**
     * Holds the playlist position of the track to use, since onContextItemSelected passes its item
     * id into this slot; -1 means none.
     */
    private int pendingRingtoneType = -1;
    /**
     * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll offset.
     */
    private View trackInfoView;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Connection for AudioService; onServiceConnected is where a playlist loaded earlier reaches
     * the service and where a deferred automatic start runs.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; the steps below check audioService
            // for null before use.
            Audio187371.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Redraws seek bar, times and title now that the service's state can be read.
            refreshPlaybackUi();

            // A service already paused on this playlist gets the blinking time display straight
            // away, as a Paused broadcast would give it.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            // If the playlist was loaded before the service was connected, update service's playlist
            // with the active playlist and then start playback if necessary.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds no tracks, it takes this activity's playlist. The start
                // position is reset and auto-resume is turned off, so the service does not restart
                // a track on its own.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Replace the playlist with the one from the service if it matches.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance makes later isSameAs checks and index
                        // changes act on the list the service actually plays.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);

                        // Update the adapter
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A track requested by the launch intent wins over playOnStart, and both are
                // cleared so refreshPlaylistView does not start playback a second time. Example:
                // AutoPlayTrack 3 plays index 3, not 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnStart = false;
                } else if (playOnStart) {
                    playTrack(0);
                    playOnStart = false;
                }
            }

            // The indicators show the persisted modes, since getShuffleMode and getRepeatMode read
            // preferences first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears only the bound flag; serviceBinding stays set until onStop, which still
            // unbinds.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService; every connection starts a fresh CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Audio187371.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            // Both file calls finish before the sync task starts, so the task reads cache records
            // after the switch and the merge.
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio187371_cache.dat");
            // Each connection brings the rows' cache records into step with the files.
            cacheTask = new CacheSyncTask();
            // The task reads the playlist, both services and the list view through this field.
            cacheTask.audio = Audio187371.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheClient = null;
        }

    };

    /**
     * Builds the share text for one item. With a title, artist, album and year follow in
     * parentheses, each only when non-empty and comma-separated, and a remote item adds a space
     * and its uri: title "Song", artist "A", no album, year "2001" gives "Song (A, 2001)". Without
     * a title the uri stands alone, and a null item leaves an empty title; either way the result
     * is wrapped in the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title == null || title.length() <= 0) {
                    title = "";
                } else {
                    title = item.uri;
                }
            } else {
                String a = item.artist;
                String b = item.album;
                String c = item.year;
                boolean hasA = a != null && a.length() > 0;
                boolean hasB = b != null && b.length() > 0;
                boolean hasC = c != null && c.length() > 0;
                if (hasA || hasB || hasC) {
                    title += " (";
                    if (hasA) {
                        title += a;
                        if (hasB) {
                            title += ", " + b;
                        }
                        if (hasC) {
                            title += ", " + c;
                        }
                    } else {
                        if (hasB) {
                            title += b;
                            if (hasC) {
                                title += ", " + c;
                            }
                        } else {
                            if (hasC) {
                                title += c;
                            }
                        }
                    }
                    title += ")";
                }
                // Remote items add their uri so the recipient can find the stream; this runs only
                // when a title was present.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
            }
        }

        return getString(R.string.listening_to, title);
    }
    /**
     * Refreshes seek bar and current time once, then reposts itself every 1000 ms while the
     * service reports playing; the chain ends by itself once playback stops or the seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * First step when the app may not change system settings. The action is stored before the
     * dialog opens; OK sends the user to the system write-settings screen for this package with
     * request code 50, which onActivityResult picks up, and any other answer or a cancel clears
     * the stored action.
     */
    private void requestWriteSettingsPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        Uri uri = Uri.parse("package:com.mivorio.dev571588.app662278");
                        intent.setData(uri);
                        Audio187371.this.startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEUTRAL:
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the settings screen opened by requestWriteSettingsPermission. If the right is
        // now granted, the stored action goes on to the storage-permission step; otherwise it is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    saveSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Second step of setting a sound. Without WRITE_EXTERNAL_STORAGE it explains or asks for the
     * permission, passing requestCode so onRequestPermissionsResult can pick the sound type; with
     * it, codes 1, 2 and 3 start SetRingtoneService for ringtone, notification and alarm, and the
     * stored action is cleared. Example: (2, 5) with the permission granted sets track 5 as
     * notification sound.
     */
    private void saveSoundWithPermission(int requestCode, int ringtoneType) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = ringtoneType;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested again
                // once the user has seen it.

                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio187371.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEUTRAL:
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            } else {
                // The system's answer arrives in onRequestPermissionsResult, which takes the track
                // from pendingRingtoneType.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }


    /**
     * Player controls. Each command goes to the service as an intent built from the service's own
     * action string, so playback changes come back as broadcasts rather than return values.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play: {
                    if (Audio187371.this.audioService != null) {
                        // The service gets this activity's playlist before the play intent, and
                        // the track index is the playlist's current one, or 0 when there is no
                        // playlist.
                        Audio187371.this.audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent serviceIntent = new Intent(Audio187371.this.audioService.getPlayAction(), null, this, Audio187371.this.audioService.getClass());
                        serviceIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        serviceIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                        startService(serviceIntent);

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                    if (Audio187371.this.audioService != null) {
                        Intent serviceIntent = new Intent(Audio187371.this.audioService.getPauseAction(), null, this, Audio187371.this.audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }

                case R.id.stop: {
                    if (Audio187371.this.audioService != null) {
                        Intent serviceIntent = new Intent(Audio187371.this.audioService.getStopAction(), null, this, Audio187371.this.audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                }

                case R.id.prev: {
                    // When the service plays this playlist the service moves; otherwise only the
                    // local selection moves and the rows are redrawn to show it.
                    if (isPlaylistActive()) {
                        Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    } else {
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
                    break;
                }

                case R.id.next: {
                    if (isPlaylistActive()) {
                        Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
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
                    break;
                }

                case R.id.indicator_shuffle: {
                    // Toggles between SEQUENTIAL and SHUFFLE and shows a toast naming the new
                    // state.
                    ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                case R.id.indicator_repeat: {
                    // Cycles through off, repeat one and repeat all
                    RepeatMode repeatMode = getRepeatMode();

                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The menu group encodes the action and the item id encodes the playlist position.
     * onContextItemSelected decodes both. Group 6 is track info, 1 is ringtone (offered only on
     * phones), 2 is notification sound, 3 is alarm and 4 is share. A remote file also gets 11
     * (download then play), 12 (download), 13 (cancel) and 19 (delete), and every track 18 (rewind).
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // The playlist position serves as the item id of every entry, so the handler reads the
        // track straight from it; an invalid position gives a menu with no entries.
        if (playlist != null && playlist.isValidIndex(position)) {
            int id = position;
            AudioItem item = playlist.getItem(id);
            // A null item gets a generic header and no track-info entry.
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // isPhoneDevice also returns true when no TelephonyManager is found.
            if (ringtoneEnabled && isPhoneDevice()) {
                menu.add(1, id, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, id, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, id, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
            // Download, cancel and delete are offered only for downloadable items that are not
            // live streams.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(11, id, 0, R.string.audio_context_menu_cache_and_play);
                menu.add(12, id, 0, R.string.audio_context_menu_cache);
                menu.add(13, id, 0, R.string.audio_context_menu_uncache);
                menu.add(19, id, 0, R.string.audio_context_menu_delete);
            }
            menu.add(18, id, 0, R.string.audio_context_menu_reset);
        }
    }

    /**
     * Group ids pick the action and item ids are playlist positions, as set up by
     * onCreateItemContextMenu. Each handled group returns true even when its preconditions fail
     * and nothing happens, so the selection is not passed on; unknown groups and items with id -1
     * go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id identifies the action chosen for the track at itemId.
        int groupId = item.getGroupId();
        switch (groupId) {
            // The item is stored and progress dialog 3 shown; onPrepareDialog for dialog 3 then
            // starts the lookup for this item.
            case 6: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true;
            }

            // canWriteSettings is true below API 23, so there the flow goes straight to the
            // storage-permission step; on later versions the system setting is requested first.
            // itemId travels as the second argument and ends up as the track position.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        saveSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }

            // Shares text/plain built from the chosen row; a missing playlist or item shows a
            // toast and nothing is sent.
            case 4: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String musicInfo = buildNowPlayingText(selectedItem);
                            if (musicInfo.length() == 0) {
                                musicInfo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, musicInfo);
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
                return true;
            }

            // Downloads the track and then plays it. The play intent names the track, playlist id,
            // manager prefix and title, and carries a PendingIntent that reloads PLAYLIST_FILENAME
            // through the manager; the play intent itself is wrapped in a PendingIntent handed to
            // the cache service to fire after the download.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next();
                        // PendingIntent matching ignores extras, so distinct codes keep an earlier
                        // one with other extras from being reused.
                        int playRequestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = selectedItem.title;

                        Intent playIntent = new Intent("com.mivorio.dev571588.app662278.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_MANAGER_PREFIX", Audio187371_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio187371_PlaylistManager.buildLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playPendingIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the same request
                        // goes out as a DOWNLOAD intent that starts the service, with AUTOPLAY
                        // true and the pending intent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.downloadAudio(selectedItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            }

            // Queues a download without playback; the unbound path sends AUTOPLAY false.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(selectedItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", selectedItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            }

            // Cancelling needs the bound cache service; there is no intent path here.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true;
            }

            // Both groups play the track at itemId.
            case 14:
            case 15: {
                playTrack(itemId);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                return true;
            }

            // Pause acts only when itemId is the current track of the playlist the service is
            // playing; the start position and auto-resume are reset before the pause intent.
            case 16: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            case 17: {
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                return true;
            }

            // Rewinds a track. For the service's current track the player seeks to 0 and any
            // cached progress is cleared; for another track only the cached progress is cleared,
            // which needs the bound cache service. Rows are redrawn only if something was reset.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean positionReset = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        positionReset = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemId), 0);
                        positionReset = true;
                    }

                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            // Deletes the cached file directly when the cache service is bound, otherwise through
            // a DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        } else {
                            Intent deleteIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Plays the entry at index. The item is read through the adapter, so nothing plays before the
     * adapter exists or without the service. The title view is dropped so setTrackTitle finds it
     * again. If the service is not yet bound, the play intent is also used to bind and
     * onServiceConnected later refreshes the UI; otherwise the UI refreshes here.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // The local selection moves even when playback cannot start.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;

            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187371_activity_title);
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
        // Asks the shared checker whether the parent screen can be reached, passing "material".
        return navChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void setTrackTitle(String title) {
        // The text is stored first so it is kept for instance state even when the view is not
        // found.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTimeText(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Builds the controls and list, restores track-info and menu state, decides whether playback
     * should start by itself, and then either starts the playlist load or builds the playlist at
     * once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio187371_activity_title);

        // Toggles the current time display while playback is paused.
        this.blinker = new Blinker(new Runnable() {
            public void run() {
                if (currentTimeView != null) {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        final ViewStub musicControlStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlStub != null) {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // With -1 (View.NO_ID) the inflated root keeps the id set in its own layout.
            musicControlStub.setInflatedId(-1);
            View inflated = musicControlStub.inflate();
            if (inflated == null) {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up after the stub is inflated, since they come from the
        // music_controls layout.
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Most of the time, the RecyclerView will not change size.
        // This is an optimization.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultTitleId == -1) {
            defaultTitleId = AppInfo.getAppNameRes(this);
        }

        // See if we're in the process of getting a description.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restores the track-info state; a non-null item means a lookup was running when the
            // old instance was saved.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The menu flags come back so a recreated screen keeps its refresh item and any
            // pending spinner.
            refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean launchedFromNotification = false;
        Intent trackInfoIntent = getIntent();
        if (trackInfoIntent != null) {
            autoPlayTrack = trackInfoIntent.getIntExtra("AutoPlayTrack", -1);
            launchedFromNotification = trackInfoIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a cold launch from the launcher sets playOnStart; a rotation (saved state
        // present) or a launch with "fromNotification" true does not.
        playOnStart = savedInstanceState == null && !launchedFromNotification;

        // If the manager is not already loading, the path is chosen here: expandable arrays start
        // a load of the saved file through the manager, and plain arrays are built straight into a
        // playlist and shown.
        boolean dbNeedsLoad = !Audio187371_PlaylistManager.isLoading(this);
        if (dbNeedsLoad) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio187371_track_types, R.array.Audio187371_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day is 86,400,000 ms; the limit becomes 0 when track info was showing or
                // being fetched.
                long minimumElapsedFileAgeMilliseconds = 1 * 24 * 60 * 60 * 1000; // 1 day
                if (showingTrackInfo || gettingTrackInfo) {
                    minimumElapsedFileAgeMilliseconds = 0;
                }
                loadPlaylistService(minimumElapsedFileAgeMilliseconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio187371/playlist_662278_571588_187371";
                Playlist.PlaylistExpander resourceExpander = expander.fromResources(this, R.array.Audio187371_track_files,
                        R.array.Audio187371_track_titles, R.array.Audio187371_track_descriptions,
                        R.array.Audio187371_track_types);
                // The built list gets the persisted modes and the class name as id, the same setup
                // expandPlaylist gives the manager.
                resourceExpander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running. A fresh instance works the flags out again while a
            // recreated one keeps the restored ones, and the spinner is requested while the
            // manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio187371_track_types, R.array.Audio187371_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Audio187371_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyThemeColors to derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    // Dialog 2 shows the track info, dialog 3 is shown while the track info is being fetched.
    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once and reused by showDialog until removeDialog drops them.
        Dialog dialog = null;

        switch (id) {
            case 2: {
                // The view is kept so onPrepareDialog can fill it every time the dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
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
                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the lookup and removes dialog 3, so the next showDialog(3)
                // builds it anew and onPrepareDialog starts a new lookup.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * Removes share unless showShareAction is set and refresh unless needRefreshAction is set; a
     * spinner requested before the menu existed is shown now that refreshItem is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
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
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshSpinner();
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
        AdManager.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running lookup and drops the item and service references before the activity goes
     * away.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The flag doubles as the handled result. Shuffle items leave it false, so after changing the
     * mode they are still offered to the superclass and its answer is returned; repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isUiUpdateNeeded = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                isUiUpdateNeeded = true;
                break;
            }

            case R.id.refresh: {
                // Scroll position and player state are saved before the rebuild replaces the
                // playlist.
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                isUiUpdateNeeded = true;
                break;
            }

            case R.id.share: {
                String musicInfo = "";

                // If the service is active and playing music, use that instead of the selected
                // music item.
                if (audioService != null && audioService.isPrepared()) {
                    String trackInfo = audioService.getNowPlayingText();
                    if (trackInfo != null && trackInfo.length() > 0) {
                        // A now-playing text equal to no_track is treated as no text.
                        if (!trackInfo.equals(getString(R.string.no_track))) {
                            musicInfo = getString(R.string.listening_to, trackInfo);
                        }
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    // A remote track adds its uri after the text.
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (musicInfo.length() > 0) {
                            musicInfo += " ";
                        }
                        musicInfo += currentTrack.uri;
                    }
                } else {
                    // The service is not active, so use the selected item.
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        musicInfo = buildNowPlayingText(item2);
                    }
                }

                // Falls back to the app name wrapped in listening_to.
                if (musicInfo.length() == 0) {
                    musicInfo = getString(R.string.listening_to, AppInfo.getAppName(this, defaultTitleId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, musicInfo);

                startActivity(intent);

                isUiUpdateNeeded = true;
                break;
            }

            case R.id.shuffle_mode_on: {
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            }

            case R.id.shuffle_mode_off: {
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    isUiUpdateNeeded = true;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    isUiUpdateNeeded = true;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    isUiUpdateNeeded = true;
                }
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent serviceIntent = new Intent(Audio187371.this.audioService.getStopAction(), null, this, Audio187371.this.audioService.getClass());
                    startService(serviceIntent);
                }
                isUiUpdateNeeded = true;
                break;
            }
        }

        boolean handled = isUiUpdateNeeded;

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Saves list position and player state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the track-info fields and starts the lookup for dialog 3. Each section's
     * heading, line and text are shown only when its field is non-empty and hidden otherwise, so a
     * track with only a description shows just that section.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty title falls back to track_has_no_title.
                    String s = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(s);
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after this call returns, once the
                            // text is in place.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (text != null) text.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Chooses the lookup for trackInfoItem. Live streams use LoadListener unless the uri
            // equals lastBadHtml, in which case ShowTrackInfoRunnable is posted without a lookup;
            // assets are opened from the playlist folder for AssetInfoTask; other items use
            // StreamInfoTask. A null item removes the dialog on the next turn.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        trackInfoItem = item;
                        LoadListener m = new LoadListener(new ShowTrackInfoResultCallback(this, item));
                        trackInfoTask = m;
                        m.execute(new String[]{item.uri});
                    } else if (uiHandler != null) {
                        uiHandler.post(new ShowTrackInfoRunnable(this, item));
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoCallback listener = new ShowTrackInfoListener(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask m = new AssetInfoTask(listener);
                        trackInfoTask = m;

                        try {
                            String audioUri = item.uri;
                            String audioFolder = (playlist != null) ? playlist.folder : null;
                            if (audioFolder != null && !"".equals(audioFolder)) {
                                // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a
                                // null or empty folder opens the uri as it is.
                                audioUri = audioFolder + "/" + audioUri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(audioUri);
                            m.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null) {
                                // The failure is posted so it runs after the current showDialog(3)
                                // call has returned.
                                uiHandler.post(new UnableToGetTrackInfoRunnable(this));
                            }
                        }
                    } else {
                        StreamInfoTask m = new StreamInfoTask(listener);
                        trackInfoTask = m;
                        m.execute(new String[]{item.uri});
                    }
                }
            } else {
                // removeDialog is posted rather than called, so it runs after the current
                // showDialog call has returned.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Ticks the submenu entries matching the persisted shuffle and repeat modes each time the menu
     * opens; a repeat mode other than ONE_TRACK or ALL_TRACKS ticks off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                ShuffleMode shuffleMode = getShuffleMode();
                int checkedId = shuffleMode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        checkedId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        checkedId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }

                MenuItem item = repeatMenu.findItem(checkedId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1, 2 and 3 are the ones saveSoundWithPermission passes; a grant starts
     * SetRingtoneService for the stored track with the matching sound type, and an empty result
     * array means the request was cancelled. The stored action is cleared in every case, the
     * default one included.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Only expandable playlists are touched: depending on the manager's status the list is rebuilt
     * or the saved file is loaded again with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio187371_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long minimumElapsedFileAgeMilliseconds = 1 * 24 * 60 * 60 * 1000; // 1 day
                loadPlaylistService(minimumElapsedFileAgeMilliseconds);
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

    /**
     * Saves the track-info state, the menu flags and the title. The dialog's scroll offset is read
     * from the live view only while it is showing; otherwise no offset is written and onCreate
     * reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers. Each receiver is registered only
     * while its field is null, and onStop nulls the fields after unregistering, so start and stop
     * cycles do not register a receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // BIND_AUTO_CREATE creates the service if it is not running; the intent carries the
            // START action and player type 0.
            Intent intent = new Intent("com.mivorio.dev571588.app662278.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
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

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev571588.app662278.Audio187371.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187371.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187371.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev571588.app662278.Audio187371.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Poll current progress
        refreshPlaybackUi();
    }

    /**
     * Releases what onStart acquired and saves an expandable playlist unless the manager is
     * already saving or expanding. Cached view references are dropped so the next
     * refreshPlaybackUi finds them again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio187371_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A connection still pending must be unbound too, hence the check on serviceBinding as
        // well.
        if (serviceBound || serviceBinding) {
            // Detach our existing connection.
            unbindService(audioConnection);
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

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // stopBlinking needs the time label; without it the blinker is stopped directly.
        if (currentTimeView != null) {
            stopBlinking();
        } else if (blinker != null) {
            blinker.stop();
        }

        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    /**
     * Receives a lookup result, possibly off the UI thread, clears the pending state at once and
     * posts the dialog work. The title gains the stream's song title after two line separators;
     * for a real result the shoutcast section lists status, current and unique listeners, peak,
     * maximum and bitrate on separate lines. Artist, album and year are cleared and the
     * description comes from the item.
     */
    void showTrackInfo(final AudioItem item, final TrackResult info) {
        trackInfoItem = null;
        trackInfoTask = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    String tempshoutcast = "";
                    // The result is compared by reference with TrackResult.empty(); that same
                    // object or null shows only the item title and description.
                    if (info != null && info != TrackResult.empty()) {
                        final String PROPERTY_LINE_SEPARATOR = System.getProperty("line.separator");

                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + PROPERTY_LINE_SEPARATOR + PROPERTY_LINE_SEPARATOR + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // Any non-zero status counts as online.
                        String shoutstatus = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        tempshoutcast += shoutstatus;
                        tempshoutcast += PROPERTY_LINE_SEPARATOR;

                        shoutstatus = getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        tempshoutcast += shoutstatus;
                        tempshoutcast += PROPERTY_LINE_SEPARATOR;

                        shoutstatus = getString(R.string.metadata_peak_listeners, info.peakListeners);
                        tempshoutcast += shoutstatus;
                        tempshoutcast += PROPERTY_LINE_SEPARATOR;

                        shoutstatus = getString(R.string.metadata_max_listeners, info.maxListeners);
                        tempshoutcast += shoutstatus;
                        tempshoutcast += PROPERTY_LINE_SEPARATOR;

                        shoutstatus = getString(R.string.metadata_bitrate, info.bitrate);
                        tempshoutcast += shoutstatus;

                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = tempshoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the finished lookup, so that the dialog it fills is not taken for one still pending
     * and opens scrolled to the top.
     */
    void populateTrackInfoDialog() {
        trackInfoTask = null;
        trackInfoItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * The same listener handles OK and Cancel, so it has to switch on which.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener);

        AlertDialog alert = builder.create();
        alert.show();
    }

    private SharedPreferences getActivityPreferences() {
        SharedPreferences preferences = getSharedPreferences(PREFERENCE_NAME, MODE_PRIVATE);
        return preferences;
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator, stores the
     * mode name under REPEAT_MODE with a synchronous commit and shows the toast if one is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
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
     * Sets the mode on both playlists and shuffles each when SHUFFLE is chosen. The service's list
     * is shuffled only when its order differs from the local one, so when both fields point at one
     * instance it is not shuffled twice. The mode name is committed under PLAYLIST_MODE.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * The stored name wins, defaulting to OFF; RepeatMode.valueOf throws IllegalArgumentException
     * for a name with no constant. The playlist and the service are consulted only when no
     * preferences object comes back.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            repeatMode = RepeatMode.valueOf(preferences.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the default under PLAYLIST_MODE.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getActivityPreferences();
        if (preferences != null) {
            shuffleMode = ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * True only when the service is known and plays a playlist isSameAs this one; most playback UI
     * updates depend on it.
     */
    private boolean isPlaylistActive() {
        boolean active = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return active;
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier versions lack it, so true is returned
     * there.
     */
    private boolean canWriteSettings() {
        boolean canSet = true;

        if (Build.VERSION.SDK_INT >= 23) {
            canSet = Settings.System.canWrite(this);
        }

        return canSet;
    }

    /**
     * A device with a phone type, or with no TelephonyManager at all, counts as a phone.
     */
    private boolean isPhoneDevice() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks mounted external storage, a playlist, a valid position, a non-live item and, for
     * ringtones, a phone, each failure showing its own toast; then starts SetRingtoneService with
     * the item, the playlist folder and the RingtoneManager type.
     */
    private void startSetRingtoneService(int playlistPosition, int ringtoneType) {
        boolean hasExternalStorage = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (hasExternalStorage) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(playlistPosition) ? playlist.getItem(playlistPosition) : null;
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        if (isPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String messageFormatted = getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType));
                        Toast.makeText(this, messageFormatted, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String messageFormatted = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType));
            Toast.makeText(this, messageFormatted, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only RingtoneManager's ringtone, notification and alarm types have names; any other value
     * throws.
     */
    private String getSoundTypeName(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                stringResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                stringResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                stringResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }

        return getString(stringResId);
    }

    /**
     * The manager receives a freshly built playlist through its static setCurrentPlaylist, plus the
     * resource array ids to fill it. SAVE_AFTER_EXPANDING makes the manager write
     * PLAYLIST_FILENAME itself. The spinner stays until PLAYLIST_EXPANDED or ERROR_EXPANDING
     * arrives.
     */
    private void expandPlaylist() {
        Intent mgrIntent = new Intent("com.mivorio.dev571588.app662278.Audio187371.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio187371_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio187371/playlist_662278_571588_187371";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        // The playlist goes into the manager's static slot before startService, so it is in place
        // when the manager handles the intent.
        Audio187371_PlaylistManager.setCurrentPlaylist(expander.build());
        mgrIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187371_track_files);
        mgrIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187371_track_titles);
        mgrIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187371_track_descriptions);
        mgrIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187371_track_types);
        mgrIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        mgrIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(mgrIntent);
        showRefreshSpinner();
    }

    /**
     * Stores the first fully visible row, or 0 when none is, plus the player state name and
     * current index, in the activity's own preferences.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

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
     * Creates the adapter on first use with this activity as all three listeners, else swaps in
     * the current playlist, then scrolls to the saved row. With the service bound it decides on an
     * automatic start: a requested track, or track 0, plays only if the service is stopped, or
     * paused on another playlist. Example: service paused on this same playlist, so nothing plays.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(Audio187371.this,
                    Audio187371.this, Audio187371.this, playlist, R.layout.audio_list_row_audio187371));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads as stopped, or paused on another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (!playOnStart) {
                // No start is pending, so nothing more is done.
                return;
            } else {
                boolean playlistIsSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistIsSame) {
                    // Only play track zero if the current playlist is being replaced or if the service is not playing.
                    playTrack(0);
                }
            }

            playOnStart = false;
        }
    }

    // Hands the loaded playlist to the service, keeping the track the service is on selected.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A service list that is not the same list as the new one is left alone. Otherwise, unless
        // the service list isEqualTo the activity's playlist, the service's index is kept when it
        // still points at its current item, or the current item is searched in the new list by
        // item, then by uri, and applied only when valid. The new list then takes the service's
        // player state and replaces the service's playlist, as it does directly when the service
        // had none.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // Example: the service index is 4 but its current item now sits at 2 in the
                    // new list; indexOf finds 2 and that becomes current.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Looks the seek bar up on each call because a recreated activity has a new one. An active,
     * prepared service sets range, title, position, times and the progress loop; an active but
     * unprepared one zeroes the bar; otherwise everything resets to no_track and blinking stops.
     */
    private void refreshPlaybackUi() {
        // Could be new seek bar after an orientation change if the activity has been destroyed
        // and recreated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistActive()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when the view was dropped or
                    // the stored text is missing or no_track.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }

                    int position = audioService.getCurrentPosition();
                    String time = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }

                    setCurrentTimeText(time);

                    int duration = audioService.getDuration();
                    time = "0:00";
                    if (duration != -1) {
                        time = TimeFormatter.format(duration);
                    }

                    setTotalTimeText(time);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A fresh listener is set on each call; only user drags seek, and only while this
                // playlist is active, while the time label follows a drag whenever the service is
                // known.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistActive()) {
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
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                String time = "0:00";
                setCurrentTimeText(time);
                setTotalTimeText(time);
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
     * Exactly one of play and pause is visible; playing counts only when this playlist is the one
     * the service plays.
     */
    private void updatePlayPauseButtons(boolean audioPlaying) {
        audioPlaying = audioPlaying && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }

        if (playButton != null) {
            if (audioPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (audioPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * SHUFFLE keeps the current drawable and only switches to the active tint.
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case SHUFFLE: {
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Off and all-tracks share the plain repeat icon and differ by tint; one-track has its own
     * icon.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ONE_TRACK: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                case ALL_TRACKS: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                }

                default: {
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * A color of -1 means derive the active tint from the toolbar theme's foreground; otherwise
     * the given color is used. The inactive tint is the theme's secondary color for it, or equal
     * to the active one when no toolbar theme is set. Controls and time labels get the active
     * tint; the shuffle and repeat indicators start with the inactive one.
     */
    private void applyThemeColors(int playerActiveColor) {
        if (playerActiveColor == -1) {
            int themeType = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeType != 0) {
                Context backgroundColor = ThemeUtils.getThemedContext(this, themeType);

                playerActiveColor = ThemeUtils.getForegroundColor(backgroundColor);
                activeTint = playerActiveColor;
            }
        } else {
            activeTint = playerActiveColor;
        }

        inactiveTint = activeTint;
        int themeType = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeType != 0) {
            Context backgroundColor = ThemeUtils.getThemedContext(this, themeType);
            inactiveTint = ThemeUtils.getSecondaryColor(backgroundColor, activeTint);
        }

        // Player buttons:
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

        textView = (TextView)findViewById((R.id.time_current));
        if (textView != null) {
            textView.setTextColor(activeTint);
        }

        view = (ImageView)findViewById((R.id.prev));
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById((R.id.next));
        if (view != null) {
            view.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById((R.id.indicator_shuffle));
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById((R.id.indicator_repeat));
        if (view != null) {
            view.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById((R.id.time_total));
        if (textView != null) {
            textView.setTextColor(activeTint);
        }
    }

    /**
     * Does nothing until the time label has been found; it leaves the label visible so a stop in
     * mid-blink cannot leave it hidden.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Without the menu item the request is remembered and onCreateOptionsMenu shows the spinner
     * later.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshProgressPending = false;
        } else {
            refreshProgressPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        // The pending flag is cleared either way, so a hidden spinner is not shown again when the
        // menu is built.
        refreshProgressPending = false;
    }

    /**
     * Asks the manager to load PLAYLIST_FILENAME with the given age limit; the result arrives as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylistService(long minimumElapsedFileAgeMilliseconds) {
        Intent mgrIntent = new Intent("com.mivorio.dev571588.app662278.Audio187371.PlaylistManager.action.LOAD", null, this, Audio187371_PlaylistManager.class);
        mgrIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        mgrIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", minimumElapsedFileAgeMilliseconds);
        startService(mgrIntent);
    }

    /**
     * One Toast is reused, so rapid toggles replace its text instead of queueing separate toasts;
     * empty text shows nothing.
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
     * Hands the current playlist through the manager's static slot and asks it to write
     * PLAYLIST_FILENAME; the answer is PLAYLIST_SAVED or an ERROR broadcast.
     */
    private void savePlaylist() {
        Intent mgrIntent = new Intent("com.mivorio.dev571588.app662278.Audio187371.PlaylistManager.action.SAVE", null, this, Audio187371_PlaylistManager.class);
        mgrIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Audio187371_PlaylistManager.setCurrentPlaylist(playlist);

        startService(mgrIntent);
    }

    /**
     * A normalColor of -1 leaves the control bar background as it is; titleColor goes to
     * applyThemeColors, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int normalColor, int titleColor) {
        if (normalColor != -1) {
            toolbarColor = normalColor;
            LinearLayout linearLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Background pass that brings cache records in line with the files on disk and with the
     * service's playback, returning whether any record changed. The loop stops early once the task
     * is cancelled, and onPostExecute redraws the list only when something changed and the task
     * was not cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio187371 audio;

        @Override
        protected final void onCancelled() {
            // Nothing to do.
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean restartAdapter = false;
            // The loop needs both the playlist and the cache service; without either it returns
            // false at once.
            Playlist list = audio.playlist;

            if (list != null && audio.audioCacheService != null) {
                boolean canCache = CacheSettings.isCacheEnabled();
                boolean allowDownloads = CacheSettings.isAutoDownloadEnabled();
                if (audio.audioService != null) {
                    boolean isActive = list.isSameAs(audio.audioService.getPlaylist());
                    // For an inactive playlist a placeholder item stands in; the playback checks
                    // below also require isActive.
                    AudioItem currentTrack = isActive ? audio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;
                            boolean isTrack = item.matches(currentTrack);

                            // Keep the cache service up to date with whether or not we have a
                            // cache item ready or not.
                            if (audio.audioCacheService.isTracked(itemId)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(itemId);
                                // A record not marked downloaded but in state DOWNLOADED gets the
                                // flag if its file exists, otherwise its state drops to NONE. A
                                // file counts as present only when caching is enabled, the record
                                // has a file name and the file exists, so with caching off every
                                // such record drops to NONE.
                                if (!cacheItem.downloaded) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean filePresent = canCache && audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (filePresent) {
                                            audio.audioCacheService.setDownloaded(itemId, true);
                                        } else {
                                            audio.audioCacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                                        }

                                        restartAdapter = true;
                                    }
                                } else {
                                    // A record marked downloaded whose file is missing, or with
                                    // caching off, loses the flag.
                                    boolean filePresent = canCache && audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!filePresent) {
                                        audio.audioCacheService.setDownloaded(itemId, false);
                                        restartAdapter = true;
                                    }
                                }

                                CacheItem.CacheState itemState = cacheItem.state;
                                // With auto-download on, queued records of downloadable, non-live
                                // items are queued again.
                                if (allowDownloads && itemState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        audio.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                                    if (!isActive || !isTrack) {
                                        audio.audioCacheService.setStatus(itemId, CacheItem.CacheState.STOPPED);
                                        restartAdapter = true;
                                    }
                                }
                            }

                            // If it's the current track, make sure we have the correct
                            // playback state for downloads.
                            if (isActive && isTrack) {
                                // The current track's record follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED while paused, unchanged
                                // otherwise.
                                CacheItem.CacheState newState;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }

                                    audio.audioCacheService.setStatus(itemId, newState);
                                    restartAdapter = true;
                                } else if (audio.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                    audio.audioCacheService.setStatus(itemId, newState);
                                    restartAdapter = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run.
                    int count = list.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = list.getItem(i);
                        if (item != null) {
                            String itemId = item.uri;

                            // Keep the cache service up to date with whether or not we have a
                            // cache item ready or not.
                            if (audio.audioCacheService.isTracked(itemId)) {
                                CacheItem cacheItem = audio.audioCacheService.getCacheItem(itemId);
                                if (!cacheItem.downloaded) {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean filePresent = canCache && audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                        if (filePresent) {
                                            audio.audioCacheService.setDownloaded(itemId, true);
                                        } else {
                                            audio.audioCacheService.setStatus(itemId, CacheItem.CacheState.NONE);
                                        }
                                        restartAdapter = true;
                                    }
                                } else {
                                    boolean filePresent = canCache && audio.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(audio.audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                    if (!filePresent) {
                                        audio.audioCacheService.setDownloaded(itemId, false);
                                        restartAdapter = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(restartAdapter);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean restartAdapter = (Boolean)result;
            if (!isCancelled() && restartAdapter && audio.recyclerView != null) {
                RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Applies service broadcasts to the views, ignoring all of them while this screen's playlist
     * is not the one the service plays. STATE_CHANGED carries the PlaybackState name, and every
     * such broadcast also redraws the rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistActive()) {
                return;
            }

            if ("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED".equals(action)) {
                String valueName = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.STATE");
                intent.getIntExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(valueName)) {
                    // Playing redraws the bar and starts the progress loop; Paused starts
                    // blinking; Preparing shows the new title and zeroes the time.
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (blinker != null) {
                            blinker.start();
                        }

                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }

                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            String title = "";
                            setTrackTitle(title);
                        }

                        break;
                    }

                    default: {
                        break;
                    }
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int last7Position = intent.getIntExtra("com.mivorio.dev571588.app662278.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(last7Position);
                    setCurrentTimeText(TimeFormatter.format(last7Position));
                }
            } else if ("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String resText = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped, a non-empty text is blanked if a
                // title other than no_track is already shown.
                if (resText == null || resText.length() == 0) {
                    resText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        resText = "";
                    }
                }

                setTrackTitle(resText);
            } else if ("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev571588.app662278.broadcast.ERROR".equals(action)) {
                String payload = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE");
                if (payload != null) {
                    // The error message takes the title's place.
                    setTrackTitle(payload);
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
     * Receives the manager's results. serviceUiNeedsUpdate is decided before the playlist field is
     * replaced: true when the service has no playlist or holds the one being replaced. A loaded or
     * expanded list then gets the persisted modes, is synced to the service, shown and, when
     * flagged, set on the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.Audio187371.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean serviceUiNeedsUpdate = false;
                if (audioService != null) {
                    serviceUiNeedsUpdate = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                RepeatMode initialRepeatMode = getRepeatMode();
                ShuffleMode initialShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio187371_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded list is written back at once; an expanded one is not, because the
                    // expand request asked the manager to save.
                    savePlaylist();

                    if (serviceUiNeedsUpdate) {
                        // audioService is non-null here, since the flag can only be true when it
                        // was non-null above.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev571588.app662278.Audio187371.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved file could be loaded, so the list is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev571588.app662278.Audio187371.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUiNeedsUpdate = false;
                if (audioService != null) {
                    serviceUiNeedsUpdate = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }

                RepeatMode initialRepeatMode = getRepeatMode();
                ShuffleMode initialShuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio187371_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceUiNeedsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the spinner shown by expandPlaylist whether or not a playlist came back.
                hideRefreshSpinner();
            } else if ("com.mivorio.dev571588.app662278.Audio187371.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev571588.app662278.Audio187371.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING changes the UI; saving and loading errors are ignored.
                // valueOf throws for a status name with no constant.
                String valName = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS");
                if (valName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(valName);
                    switch (status) {
                        case ERROR_SAVING: {
                            break;
                        }

                        case ERROR_EXPANDING: {
                            hideRefreshSpinner();
                            break;
                        }

                        case ERROR_LOADING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do.
            } else if ("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do.
            }
        }
    }
}
