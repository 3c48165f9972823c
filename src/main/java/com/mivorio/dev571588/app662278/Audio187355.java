/*
 * Drives a playlist screen that lists audio tracks, controls a bound playback service and offers
 * per-track actions such as caching, sharing, track info and setting a ringtone, notification or
 * alarm sound. The playlist is either built straight from resource arrays or loaded and expanded
 * by a playlist manager service, which hands it back through a static shared slot plus a local
 * broadcast; PlaylistManagerReceiver then installs it and merges it with what the playback service
 * holds. onStart binds the playback and cache services and registers three local receivers, and
 * onStop saves, unbinds and unregisters them, so every service field can be null between those
 * calls. The transport controls, seek bar and rows reflect the service only while its playlist
 * isSameAs this screen's playlist; otherwise they show the idle state. Sound-setting requests pass
 * a write-settings check, then a storage permission check, before setMedia starts the service that
 * applies them.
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
 * Acts as its own click listener for the transport buttons and as the adapter's row-click and
 * context-menu listener, so taps and long presses on rows arrive here as plain track indices.
 */
public class Audio187355 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * Shared by all instances of this screen; isParentReachable is the only method that consults
     * it.
     */
    private static MivorioActivity.NavigationChecker themeHelper = new MivorioActivity.NavigationChecker();
    private int toolbarColor;
    private String statusText;
    /**
     * Set from the binder in playbackConnection and cleared in onDestroy; every use checks it for
     * null, because a click or broadcast can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set from the return value of bindService in onStart, so it turns true as soon as a bind is
     * requested, not only once the connection is reported; onStop relies on that to unbind in
     * either case.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Reconciles cache records with files in the background; started on each cache connection and
     * cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog, captured in onSaveInstanceState and reset to 0
     * whenever a fresh lookup fills the dialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are what dialog 2 displays; they are saved and restored with the instance so
     * the dialog can be rebuilt after the activity is recreated.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is in flight and the task doing it; both are null when no lookup
     * is pending. pendingItem is parcelled in onSaveInstanceState, so a lookup cut off by
     * recreation is started again by onPrepareDialog.
     */
    AudioItem pendingItem;
    MetadataTask pendingTask;
    /**
     * Compared with item URIs by hasNewHtml; volatile makes a write from another thread visible to
     * the main thread without locking.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand; then the
     * playlist travels through a file, is saved in onStop and reloaded or re-expanded in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True on a fresh launch not opened from a notification; whichever of the service connection
     * or refreshAdapter first finds both a playlist and a service consumes it by playing track 0.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * Remembers a request to show refresh progress made while the options menu did not exist yet;
     * onCreateOptionsMenu applies it.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; only expandable playlists set it.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheClient cacheClient;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    int appNameId;
    /**
     * A sound request (1 ringtone, 2 notification, 3 alarm) and its track index parked while a
     * permission dialog or the settings screen is open; -1 in either means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private PlayerType playbackMode;
    private Toast toast;
    /**
     * Tints for highlighted controls and for idle indicators; applyToolbarColors, called at the
     * end of onCreate, derives both from the toolbar theme, and onToolbarSwatchReady may replace
     * them later.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * serviceBinding is set before bindService so onStart never binds twice and onStop still
     * unbinds when the connection has not been reported yet; only onStop clears it.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareVisible;
    private boolean blinkOn;
    /**
     * A Handler created without a looper argument attaches to the constructing thread, the main
     * thread for an activity, so runnables posted by lookup callbacks run on the main thread.
     */
    private final Handler mainHandler;
    private int displayRotation;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent; it takes
     * priority over autoPlayPending wherever autoplay is decided.
     */
    private int autoPlayTrack;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    private Blinker blinkTimer;
    private Runnable progressUpdater;

    /**
     * Sets defaults and builds the two service connections and the two repeating runnables;
     * nothing is bound or scheduled until onStart and refreshPlaybackUi run.
     */
    public Audio187355() {
        this.appNameId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playbackMode = PlayerType.STREAM;
        this.toast = null;
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = false;
        this.shareVisible = false;
        this.blinkOn = false;
        this.mainHandler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder carries a reference to the service instance, which the activity then
                // calls directly rather than only sending it intents.
                Audio187355.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Audio187355.this.serviceBound = true;
                // Redraw first so the controls reflect the service's present state before any
                // autoplay below changes it.
                Audio187355.this.refreshPlaybackUi();
                // A track already paused on this playlist resumes the blinking elapsed time,
                // matching what AudioServiceReceiver does on a Paused broadcast.
                if (Audio187355.this.audioService != null && Audio187355.this.isPlayingCurrentPlaylist()
                        && Audio187355.this.audioService.getState() == AudioService.PlaybackState.Paused
                        && Audio187355.this.blinkTimer != null) {
                    Audio187355.this.blinkTimer.start();
                }

                if (Audio187355.this.playlist != null && Audio187355.this.audioService != null) {
                    Playlist servicePlaylist = Audio187355.this.audioService.getPlaylist();
                    // If the service already holds this playlist, the activity adopts the
                    // service's object so both share one current index and one set of modes; if
                    // the service holds nothing, it receives the activity's playlist. A different
                    // non-empty playlist in the service is left untouched.
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Audio187355.this.playlist.isSameAs(servicePlaylist)) {
                            Audio187355.this.playlist = servicePlaylist;
                            Audio187355.this.audioService.startPosition = 0;
                            Audio187355.this.audioService.setAutoResume(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) Audio187355.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        Audio187355.this.audioService.setPlaylist(Audio187355.this.playlist);
                        Audio187355.this.audioService.startPosition = 0;
                        Audio187355.this.audioService.setAutoResume(false);
                    }

                    // Autoplay happens here only when the playlist was loaded before the
                    // connection arrived; otherwise refreshAdapter consumes the same flags once
                    // the playlist does. An explicit track index wins over the default of track 0,
                    // and both flags are cleared after use so autoplay happens once.
                    if (Audio187355.this.autoPlayTrack >= 0) {
                        Audio187355.this.playTrack(Audio187355.this.autoPlayTrack);
                        Audio187355.this.autoPlayTrack = -1;
                        Audio187355.this.autoPlayPending = false;
                    } else if (Audio187355.this.autoPlayPending) {
                        Audio187355.this.playTrack(0);
                        Audio187355.this.autoPlayPending = false;
                    }
                }

                // Icons are drawn from the saved preferences, since getShuffleMode and
                // getRepeatMode read SharedPreferences before any playlist or service value.
                Audio187355.this.updateShuffleIcon(Audio187355.this.getShuffleMode());
                Audio187355.this.updateRepeatIcon(Audio187355.this.getRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; audioService keeps its reference until onDestroy, so
                // callers still guard service calls with their own checks.
                Audio187355.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Once connected, the cache service is given two record file names before the sync
                // task starts, so the task reads cache records after that switch and merge.
                Audio187355.this.audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio187355.this.cacheBound = true;
                Audio187355.this.audioCacheService.changeCurrentFile("audio_cache.dat");
                Audio187355.this.audioCacheService.mergeFile("Audio187355_cache.dat");
                // Each connection brings the rows' cache records into step with the files.
                Audio187355.this.cacheSyncTask = new CacheSyncTask();
                Audio187355.this.cacheSyncTask.activity = Audio187355.this;
                Audio187355.this.cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                Audio187355.this.cacheBound = false;
                // The cache client is dropped together with the connection so nothing keeps using
                // it after the service is gone.
                Audio187355.this.cacheClient = null;
            }
        };
        // Blinks the elapsed time while paused. INVISIBLE is used rather than GONE so the label
        // keeps its space and the controls do not shift.
        this.blinkTimer = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Audio187355.this.currentTimeView != null) {
                    Audio187355.this.currentTimeView.setVisibility(Audio187355.this.blinkOn ? View.VISIBLE : View.INVISIBLE);
                    Audio187355.this.blinkOn = !Audio187355.this.blinkOn;
                }
            }
        });
        // Polls the service once a second while it plays; it reposts itself only while isPlaying
        // is true, so pausing ends the loop and refreshPlaybackUi or a Playing broadcast starts it
        // again. A position of -1 from the service shows as 0:00.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio187355.this.audioService != null) {
                    if (Audio187355.this.seekBar != null) {
                        int position = Audio187355.this.audioService.getCurrentPosition();
                        if (position != -1) {
                            Audio187355.this.seekBar.setProgress(position);
                            Audio187355.this.setCurrentTime(TimeFormatter.format(position));
                        } else {
                            Audio187355.this.seekBar.setProgress(position);
                            Audio187355.this.setCurrentTime("0:00");
                        }

                        if (Audio187355.this.audioService.isPlaying()) {
                            Audio187355.this.seekBar.postDelayed(Audio187355.this.progressUpdater, 1000L);
                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the text shared for one track, falling back from title and details to the bare URI,
     * and always wraps the result in the listening_to format string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            // Without a title the item's URI is shared instead, and with neither the format string
            // gets an empty argument.
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are appended in artist, album, year order with comma separators.
                // Example: title Song, artist Band, no album, year 1999 gives Song (Band, 1999);
                // album and year only give Song (Album, 1999); a year alone gives Song (1999).
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }

                    title = details + ")";
                }

                // Remote items append their URI after a single space, so listeners receive a link
                // to the stream; local items share the title text alone.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return this.getString(R.string.listening_to, text);
    }

    /**
     * Parks the request, then either acts at once when storage permission is held or asks for it;
     * the answer comes back through onRequestPermissionsResult under the same request code.
     */
    private void setMediaWithPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // A result other than 0 (PERMISSION_GRANTED) means storage access is missing; the parked
        // request code doubles as the permission request code so onRequestPermissionsResult can
        // tell ringtone, notification and alarm apart.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 and -2 are the positive and negative button ids; showConfirmDialog
                        // wires both buttons to this listener, so OK requests the permission and
                        // Cancel drops the parked request.
                        switch (which) {
                            case -2:
                                Audio187355.this.pendingRequestCode = -1;
                                Audio187355.this.pendingTrackIndex = -1;
                                break;
                            case -1:
                                ActivityCompat.requestPermissions(Audio187355.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Audio187355.this.pendingRequestCode);
                                break;
                            default:
                                Audio187355.this.pendingRequestCode = -1;
                                Audio187355.this.pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio187355.this.pendingRequestCode = -1;
                        Audio187355.this.pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // Permission is already held, so the sound is set immediately: code 1 maps to a
            // ringtone, 2 to a notification sound and 3 to an alarm sound.
            switch (requestCode) {
                case 1:
                    this.setMedia(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    this.setMedia(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    this.setMedia(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Cleared only in this branch; in the other branches the parked values must survive
            // until the dialog or the permission result uses them.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * its age limit extra; the outcome comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast to PlaylistManagerReceiver, the latter leading to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187355.PlaylistManager.action.LOAD", null, this, Audio187355_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187355_playlist.json");
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        this.startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream. With a result, a song title is appended after a
     * blank line and the shoutcast section lists status, listener counts and bitrate; artist,
     * album and year are always blanked so onPrepareDialog hides those sections, and the
     * description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackResult result) {
        String shoutcastText;
        if (result != null && result != TrackResult.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            this.trackInfoTitle = result.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + result.getSongTitle()
                    : item.title;
            // A status of 0 shows as offline, and any other value shows as online.
            shoutcastText = new StringBuilder()
                    .append(this.getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(result.peakListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(result.maxListeners)))
                    .append(lineSeparator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(result.bitrate)))
                    .toString();
        } else {
            this.trackInfoTitle = item.title;
            shoutcastText = "";
        }

        this.trackInfoShoutcast = shoutcastText;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }

    /**
     * Ends the pending lookup at once and posts the dialog swap to the main handler, so it runs on
     * the main thread whichever thread calls it. The progress dialog 3 is removed before the info
     * dialog 2 is shown, and showingTrackInfo makes onPrepareDialog fill its fields.
     */
    void showTrackInfo(final AudioItem item, final TrackResult result) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.mainHandler != null) {
            this.mainHandler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio187355.this.removeDialog(3);
                    Audio187355.this.setTrackInfo(item, result);
                    Audio187355.this.trackInfoScrollY = 0;
                    Audio187355.this.showingTrackInfo = true;
                    Audio187355.this.showDialog(2);
                    Audio187355.this.hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the finished lookup, so that the dialog it fills is not taken for one still pending and
     * opens scrolled to the top.
     */
    void populateTrackInfo() {
        this.pendingTask = null;
        this.pendingItem = null;
        this.trackInfoScrollY = 0;
    }

    /**
     * SEQUENTIAL restores the plain drawable with the idle tint, SHUFFLE keeps the drawable and
     * uses the highlight tint, and any other value falls back to the idle look.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode order) {
        ImageButton button = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.activeColor;
                    break;
                default:
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to both the activity's and the service's playlist, reshuffling where
     * needed, then updates the icon, persists the choice and optionally toasts a message.
     */
    private void setShuffleMode(Playlist.ShuffleMode order, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = order;
            if (order == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
            // The service playlist is shuffled on its own only when its order differs from the
            // activity's, which skips a second shuffle when the service holds the very object
            // already shuffled above.
            if (order == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        this.updateShuffleIcon(order);
        // The choice is stored under PLAYLIST_MODE with a synchronous commit, and getShuffleMode
        // reads it back, so later reads come from the preference rather than from either playlist.
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * ONE_TRACK swaps to the repeat-one drawable; ALL_TRACKS and OFF share the plain drawable and
     * differ in tint, highlight for ALL_TRACKS and idle for OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                default:
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the activity's playlist, redraws the icon, persists it
     * under REPEAT_MODE for getRepeatMode and optionally toasts a message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        this.updateRepeatIcon(mode);
        SharedPreferences preferences = this.getPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by its which argument;
     * cancelListener covers back-press or outside-touch dismissal, so the parked request is also
     * cleared when neither button is pressed.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible; pause shows only while playing and the service's
     * playlist is this screen's, so a different playlist playing elsewhere still shows play. Both
     * buttons are looked up on first use and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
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
     * True only when the cache service is bound, a file name is given and a file exists at the
     * path the service derives for it; CacheSyncTask uses this to check download records against
     * disk.
     */
    private boolean hasCachedFile(String fileName) {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && (new File(this.audioCacheService.getFilePath(fileName))).exists();
    }

    /**
     * False for a null URI and for the URI stored in lastBadHtml; onPrepareDialog uses it to
     * choose between a LoadListener lookup and basic info.
     */
    private boolean hasNewHtml(String uri) {
        return uri != null && !uri.equals(this.lastBadHtml);
    }

    /**
     * Parks the request and asks the user to allow settings access; the dialog's answer decides
     * whether the system screen is opened or the request dropped.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Audio187355.this.pendingRequestCode = -1;
                        Audio187355.this.pendingTrackIndex = -1;
                        break;
                    case -1:
                        // OK opens the system screen where the user lets this package modify
                        // system settings; returning from it lands in onActivityResult with
                        // request code 50.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev571588.app662278"));
                        Audio187355.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Audio187355.this.pendingRequestCode = -1;
                        Audio187355.this.pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio187355.this.pendingRequestCode = -1;
                Audio187355.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Hands a freshly loaded playlist to the service while keeping the service's position in it:
     * the loaded list inherits the current index and playback state when it is the same playlist,
     * and an unrelated playlist in the service is left in place.
     */
    private void mergePlaylist(Playlist loaded) {
        if (this.audioService != null && loaded != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(loaded)) {
                        return;
                    }

                    // The service's index is kept only while it still points at the item the
                    // service is playing; otherwise the playing item is searched in the loaded
                    // list, first as an item, then by URI alone. Example: a reload moved the
                    // playing track from row 2 to row 5, so indexOf finds 5 and the loaded list's
                    // cursor follows.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loaded.indexOf(currentItem);
                            if (index == -1) {
                                index = loaded.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (loaded.isValidIndex(index)) {
                        loaded.setCurrentIndex(index);
                    }
                }

                // The loaded list takes the service's playback state, which savePlaybackPrefs
                // later stores as playerState.
                loaded.playerState = this.audioService.getState();
            }

            // Reached whenever the service exists and loaded is non-null, except through the early
            // return above, so a service with no playlist also ends up holding the loaded one.
            this.audioService.setPlaylist(loaded);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * One Toast is kept and its text replaced, so rapid messages replace each other instead of
     * queuing one after another.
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
     * A color of -1 asks for the toolbar theme's foreground; if the theme attribute is missing,
     * the previous activeColor stays. The idle color is the theme's secondary variant of the
     * active color, or equal to it without a theme. Example: onToolbarSwatchReady passing a
     * foreground color sets activeColor directly but still derives inactiveColor from the theme.
     */
    private void applyToolbarColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.inactiveColor = this.activeColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }

        ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }

        TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }

        ImageView prev = (ImageView) this.findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = (ImageView) this.findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the idle tint; updateShuffleIcon and updateRepeatIcon
        // recolor them once their mode is known.
        ImageView shuffle = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotal = (TextView) this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Checks in order that storage is mounted, a playlist exists, the index is valid, the item is
     * not a live stream and, for ringtones (type 1), that the device has a phone radio; each
     * failure shows a long toast. On success SetRingtoneService receives the item, its folder and
     * the type, and replies by local broadcast.
     */
    private void setMedia(int trackIndex, int ringtoneType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item = null;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!this.hasPhoneService() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        this.startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getMediaTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The view is looked up on first use and cached; onStop does not drop this cache, unlike
     * titleView and seekBar.
     */
    private void setTotalTime(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the activity's cursor to index and asks the service to play it, binding first if
     * needed; nothing plays unless the adapter has an item at that index and a service is
     * connected.
     */
    private void playTrack(int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter rather than the playlist, so nothing plays until
        // refreshAdapter has installed an adapter.
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi treat the title as unset and
            // pull the new now-playing text from the service.
            this.titleView = null;
            // Without a binding, binding with the same intent leads to onServiceConnected, which
            // redraws the controls; with one, the redraw happens here.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Zeros the bar and the elapsed label, looking the bar up first if onStop dropped it.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }

        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }

        this.setCurrentTime("0:00");
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the RingtoneManager types 1 (ringtone), 2 (notification) and 4 (alarm) to labels for
     * toasts; any other value throws, so callers must pass one of those three.
     */
    private String getMediaTypeName(int ringtoneType) {
        int resId;
        switch (ringtoneType) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return this.getString(resId);
    }

    /**
     * statusText is stored even when the view is missing, because refreshPlaybackUi and the
     * broadcast handlers compare it with the no_track string and onSaveInstanceState keeps it.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager, which answers
     * with PLAYLIST_EXPANDED; the refresh item shows progress meanwhile.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187355.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio187355_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio187355/playlist_662278_571588_187355";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = this.getShuffleMode();
        expander.repeatMode = this.getRepeatMode();
        expander.id = this.getClass().getName();
        // The manager receives this template through a static slot rather than the intent, so it
        // has to be stored before startService.
        Audio187355_PlaylistManager.setSharedPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187355_track_files);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187355_track_titles);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187355_track_descriptions);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187355_track_types);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187355_playlist.json");
        // The manager is asked to save after expanding; the PLAYLIST_EXPANDED handler does not
        // call savePlaylist itself.
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows refresh progress now, or through progressPending once the menu exists.
        this.updateRefreshItem();
    }

    /**
     * Installs the current playlist in the list, restores the saved scroll row and then decides
     * whether a pending autoplay request should start playback.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio187355));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // Restores the row written by savePlaybackPrefs, defaulting to the top when none was
            // saved.
            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                int listIndex = preferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    // Autoplay only takes over an idle service: it plays when the service is
                    // stopped, or paused on another playlist. Example: the service is paused on
                    // this same playlist, so the request is dropped and the paused track stays
                    // where it is.
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    // Without a pending autoplay this returns before clearing the flag, which is
                    // already false.
                    if (!this.autoPlayPending) {
                        return;
                    }

                    boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.autoPlayPending = false;
            }
        }
    }

    /**
     * Settings file for shuffle and repeat modes, separate from the per-activity preferences that
     * hold scroll row and player state.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev571588.app662278.AudioActivity", 0);
    }

    /**
     * The stored name is read with OFF as its default, so the playlist and service fallbacks apply
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.RepeatMode mode = null;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }

        return mode;
    }

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as the default stored name.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = this.getPrefs();
        Playlist.ShuffleMode order = null;
        if (preferences != null) {
            order = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (order == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    /**
     * Stores the first fully visible row (0 when none is, e.g. while the list has no row fully
     * shown) plus the playlist's player state and current index in this activity's private
     * preferences; refreshAdapter restores the row. Nothing is written before the layout manager
     * exists.
     */
    private void savePlaybackPrefs() {
        if (this.layoutManager != null) {
            int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate for the playback UI: true only when a service is connected and holds a playlist
     * that isSameAs this screen's.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; on earlier versions this reports true and the
     * settings screen is never opened.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * True when the device reports a phone type other than 0 (PHONE_TYPE_NONE), or when no
     * TelephonyManager is returned; the ringtone menu entry and setting a ringtone depend on it.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expanding the refresh item's action view shows its progress; when the menu is not built yet,
     * progressPending makes onCreateOptionsMenu do it later.
     */
    void updateRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressPending = false;
        } else {
            this.progressPending = true;
        }
    }

    private void hideRefreshItem() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }

        this.progressPending = false;
    }

    /**
     * Redraws seek bar, times, title and buttons from the service when it plays this playlist, and
     * shows the idle state otherwise. The bar is looked up anew on each call because onStop drops
     * it.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.isPrepared()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is replaced only when nothing is shown yet or the placeholder is,
                    // so an error message or the blank set by a Stopped broadcast is not
                    // overwritten.
                    if (this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getCurrentPosition();
                    String currentTime;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        currentTime = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    this.setCurrentTime(currentTime);
                    int duration = this.audioService.getDuration();
                    this.setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        // Starts the one-second poll described at progressUpdater.
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // User drags seek the service only while it plays this playlist, but the elapsed
                // label follows the thumb either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && Audio187355.this.audioService != null) {
                            if (Audio187355.this.isPlayingCurrentPlaylist()) {
                                Audio187355.this.audioService.seekTo(progress);
                            }

                            Audio187355.this.setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayPauseButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Stores the playlist in the manager's static slot before asking it to write the file,
     * mirroring the hand-off in expandPlaylist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev571588.app662278.Audio187355.PlaylistManager.action.SAVE", null, this, Audio187355_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187355_playlist.json");
        Audio187355_PlaylistManager.setSharedPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the blink and forces the elapsed label visible so it is not left hidden halfway
     * through a blink; nothing happens while the label has not been looked up.
     */
    void stopBlink() {
        if (this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A row tap plays that row; negative indices are ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index >= 0) {
            this.playTrack(index);
            getEventName();
            this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds the long-press menu for a row: the group id encodes the action and the item id
     * carries the row index, both read back in onContextItemSelected. Each sound and share entry
     * appears only when its flag allows it, and cache entries only for downloadable items that are
     * not live streams.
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

            if (this.ringtoneAllowed && this.hasPhoneService()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if (this.notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareAllowed) {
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

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio187355_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the return from the write-settings screen opened by
     * requestWriteSettingsPermission.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                // With settings access granted, the parked request continues to the storage
                // permission step; without it, the request is dropped.
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    this.setMediaWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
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
     * Dispatches the transport and mode buttons by view id; null views are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.startPosition = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Plays the activity's current row, or row 0 when there is no playlist, after
                // handing the playlist to the service.
                intent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                this.startService(intent);
                getEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays this playlist, prev and next go to the service; otherwise
            // only the local cursor moves and rows are redrawn, without starting playback.
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (this.isPlayingCurrentPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between the two shuffle modes as stored in preferences, with a toast naming
            // the new state.
            if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                return;
            }
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting each new mode.
            switch (this.getRepeatMode()) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Handles the row actions added by onCreateItemContextMenu, using the group id as the action
     * and the item id as the row index.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        // An item id of -1 did not come from the track menu, whose item ids are row indices, so it
        // goes to the superclass.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }

        int groupId = menuItem.getGroupId();
        if (groupId != 6) {
            switch (groupId) {
                case 1:
                    if (this.ringtoneAllowed) {
                        // Settings access is checked first; after it, setMediaWithPermission
                        // checks storage permission, and only then does setMedia run.
                        if (this.canWriteSettings()) {
                            this.setMediaWithPermission(1, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(1, itemId);
                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            this.setMediaWithPermission(2, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(2, itemId);
                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            this.setMediaWithPermission(3, itemId);
                            return true;
                        }
                        this.requestWriteSettingsPermission(3, itemId);
                        return true;
                    }
                    break;
                case 4:
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String text = this.buildShareText(item);
                                String shareText = text.length() == 0
                                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId))
                                        : text;
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            this.startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        case 11:
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                    // The play intent is wrapped in a PendingIntent that the cache
                                    // service receives with the download request, and it carries a
                                    // second PendingIntent that reloads this screen's playlist
                                    // file; each takes its own code from RequestCodes.next.
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = this.playlist;
                                    String title = item.title;
                                    Intent playIntent = new Intent("com.mivorio.dev571588.app662278.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TRACK_INDEX", itemId);
                                    playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_MANAGER_PREFIX", Audio187355_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev571588.app662278.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio187355_PlaylistManager.createLoadIntent(this, "Audio187355_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYLIST_LOAD_INTENT",
                                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoplayIntent != null) {
                                        // The bound cache service is called directly; without a
                                        // binding, the same request is sent as a DOWNLOAD start
                                        // intent carrying the autoplay PendingIntent.
                                        if (this.audioCacheService != null) {
                                            this.audioCacheService.downloadAudio(item.uri, false, true, autoplayIntent);
                                            break;
                                        }
                                        Intent downloadIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", item.uri);
                                        downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        this.startService(downloadIntent);
                                        break;
                                    }
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            return true;
                        case 12:
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                // Queues a plain download for downloadable items that are not live
                                // streams, through the bound service when present, else by start
                                // intent with autoplay off.
                                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.queueDownload(item.uri);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false);
                                    this.startService(downloadIntent);
                                    return true;
                                }
                            }
                            return true;
                        case 13:
                            if (this.playlist != null && this.audioCacheService != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    this.audioCacheService.cancelDownload(item.uri);
                                    return true;
                                }
                            }
                            return true;
                        case 14:
                        case 15:
                            this.playTrack(itemId);
                            break;
                        case 16:
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            return true;
                        case 17:
                            if (this.audioService != null && this.playlist != null
                                    && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoResume(false);
                                this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                                return true;
                            }
                            return true;
                        case 18:
                            // Reset rewinds: for the row now playing it also seeks the service to
                            // 0, while for any other row it only zeros the stored progress, which
                            // needs the cache service; rows are redrawn when anything changed.
                            if (this.audioService != null && this.playlist != null) {
                                boolean changed = false;
                                if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                    this.audioService.startPosition = 0;
                                    this.audioService.setAutoResume(false);
                                    this.audioService.seekTo(0);
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    }
                                    changed = true;
                                } else if (this.audioCacheService != null) {
                                    this.audioCacheService.setProgress(this.playlist.getUri(itemId), 0);
                                    changed = true;
                                }

                                if (changed) {
                                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            return true;
                        case 19:
                            if (this.playlist != null) {
                                AudioItem item = this.playlist.getItem(itemId);
                                if (item != null) {
                                    if (this.audioCacheService != null) {
                                        this.audioCacheService.deleteCachedFile(item.uri);
                                        return true;
                                    }
                                    Intent deleteIntent = new Intent("com.mivorio.dev571588.app662278.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", item.uri);
                                    this.startService(deleteIntent);
                                    return true;
                                }
                            }
                            return true;
                        default:
                            return super.onContextItemSelected(menuItem);
                    }

                    getEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
            }
        } else if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(itemId);
            if (item != null) {
                item.type.isLiveStream();
                this.pendingItem = item;
                this.showDialog(3);
            }
        }

        return true;
    }

    /**
     * Inflates the music controls, wires buttons and the list, restores saved dialog and menu
     * state, reads autoplay extras, then either starts loading the playlist or builds it directly;
     * it ends by tinting the controls.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio187355_activity_title);
        ViewStub stub = (ViewStub) this.findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // An inflated id of -1 (View.NO_ID) keeps the id declared on the music_controls root,
            // which onToolbarSwatchReady looks up to color the bar.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameId == -1) {
            this.appNameId = AppInfo.getAppNameRes(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup cut off by recreation counts as restoring track info, which changes the age
            // limit passed to loadPlaylist below.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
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
                this.setTrackTitle(this.statusText);
            }

            this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A fresh launch not from a notification autoplays; a recreated activity or one opened
        // from a notification leaves playback alone.
        this.autoPlayPending = savedInstanceState == null && !fromNotification;

        // No second load is started while the manager is still loading; the playlist then arrives
        // through the PLAYLIST_LOADED broadcast.
        if (!Audio187355_PlaylistManager.isBusyLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio187355_track_types, R.array.Audio187355_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                // 86400000 ms is 24 hours; 0 is passed instead while track info is being shown or
                // restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays
                // and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio187355/playlist_662278_571588_187355";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio187355_track_files,
                        R.array.Audio187355_track_titles, R.array.Audio187355_track_descriptions,
                        R.array.Audio187355_track_types);
                loaded.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                loaded.shuffleMode = this.getShuffleMode();
                loaded.repeatMode = this.getRepeatMode();
                loaded.id = this.getClass().getName();
                this.playlist = loaded.build();
                this.refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                // Flags are recomputed only on a fresh launch; after recreation the values
                // restored above stand.
                this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio187355_track_types, R.array.Audio187355_track_files);
            }

            if (Audio187355_PlaylistManager.isExpanding(this)) {
                this.updateRefreshItem();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust music volume on this
        // screen.
        this.setVolumeControlStream(3);
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the theme's foreground color.
        this.applyToolbarColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 is the progress shown during a lookup; each is built
     * once and then refilled by onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return (new AlertDialog.Builder(this)).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio187355.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio187355.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the lookup and forgets the item,
                        // so a later onSaveInstanceState does not save it and no lookup restarts
                        // after recreation.
                        if (Audio187355.this.pendingTask != null) {
                            Audio187355.this.pendingTask.cancel(true);
                            Audio187355.this.pendingTask = null;
                            Audio187355.this.pendingItem = null;
                            Audio187355.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Shows share as an always-visible action (2 is SHOW_AS_ACTION_ALWAYS) when shareVisible is
     * set and removes it otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists; a progress request made before
        // the menu existed is applied now.
        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.updateRefreshItem();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any lookup so its callback does not reach a destroyed activity's dialogs, and drops
     * the service reference.
     */
    @Override
    protected void onDestroy() {
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }

        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles options menu choices; anything not marked handled falls through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Saves scroll row and player state before the list is rebuilt by expansion.
                this.savePlaybackPrefs();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // Share prefers what the service is playing, adding the URI of a remote item;
                // otherwise the playlist's current row is described by buildShareText, and when
                // both give nothing the app name is shared.
                if (this.audioService != null && this.audioService.isPrepared()) {
                    String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text = text + " ";
                        }
                        text = text + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildShareText(this.playlist.getCurrentItem());
                }

                String shareText = text.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId))
                        : text;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Saving here keeps the scroll row current whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackPrefs();
        this.retainingInstance = false;
    }

    /**
     * Fills dialog 2 from the trackInfo fields, or for dialog 3 starts the lookup that suits the
     * pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section (artist, album, year, shoutcast, description) shows its heading,
            // divider and text only when its string is non-empty, and hides all three otherwise.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle
                            : this.getString(R.string.track_has_no_title));
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the saved offset is applied after the dialog has laid out
                            // its content.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio187355.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Picks the lookup by item kind; every path sets pendingTask so cancelling the
            // progress dialog can abort it.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // Live streams use LoadListener unless their URI equals lastBadHtml, in which case
                // basic info is posted without a lookup.
                if (item.type.isLiveStream()) {
                    if (this.hasNewHtml(item.uri)) {
                        this.pendingItem = item;
                        LoadListener loadTask = new LoadListener(new TrackInfoResultCallback(this, item));
                        this.pendingTask = loadTask;
                        loadTask.execute(new String[]{item.uri});
                        return;
                    }
                    if (this.mainHandler != null) {
                        this.mainHandler.post(new ShowBasicTrackInfoTask(this, item));
                    }
                    return;
                }

                this.pendingItem = item;
                TrackInfoCallback tagsCallback = new ShowTrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagsCallback);
                    this.pendingTask = assetTask;
                    try {
                        String uri = item.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Asset paths are relative to the playlist folder: folder music with uri
                        // a.mp3 opens music/a.mp3, and a null or empty folder uses the uri as it
                        // is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.pendingTask = null;
                        this.pendingItem = null;
                        if (this.mainHandler != null) {
                            this.mainHandler.post(new UnableToGetTrackInfoTask(this));
                        }
                        return;
                    }
                }

                // Any other item is read from its URI by StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(tagsCallback);
                this.pendingTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }

            // With no item to look up, the progress dialog is removed; the removal is posted
            // because the dialog is still being prepared.
            if (this.mainHandler != null) {
                this.mainHandler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Audio187355.this.removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes, so the menu shows
     * the same state as the indicator icons.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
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
                Playlist.RepeatMode mode = this.getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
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
        // Request codes 1 to 3 come from setMediaWithPermission, and a grant result of 0 is
        // PERMISSION_GRANTED; the parked request is cleared whatever the outcome.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setMedia(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setMedia(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setMedia(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists, reads the manager's last status: EXPANDED rebuilds by expansion,
     * SAVED reloads the file with the 24-hour limit, and other states change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.reset();
            PlaylistStatus status = Audio187355_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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
     * Marks that a non-configuration instance is being retained; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog, lookup, title and menu state under the keys onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The offset is read from the live view, since the field otherwise changes only
                // when a lookup fills the dialog.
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
        outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    /**
     * Binds the playback and cache services, registers the three local receivers once each, and
     * redraws the controls.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playbackMode = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            // The bind is skipped while already bound or while a bind is in flight, so repeated
            // onStart calls do not bind twice.
            Intent intent = new Intent("com.mivorio.dev571588.app662278.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!this.cacheBound) {
            this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created and registered only when absent; onStop unregisters them and sets
        // the fields back to null.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev571588.app662278.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev571588.app662278.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.Audio187355.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187355.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187355.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev571588.app662278.Audio187355.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
            }
        }

        // Redraws from whatever service state is known now; the connection callback redraws again
        // when the bind completes.
        this.refreshPlaybackUi();
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds both services, unregisters the
     * receivers and stops the blink.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Expandable playlists are written back to their file unless the manager is already saving
        // one.
        if (this.playlistExpandable && !Audio187355_PlaylistManager.isBusySaving(this)) {
            this.savePlaylist();
        }

        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        // Unbinds even when the bind has not completed yet, as serviceBinding covers that window.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }

        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
        }

        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.currentTimeView != null) {
            this.stopBlink();
        } else if (this.blinkTimer != null) {
            this.blinkTimer.stop();
        }
        // Cached views are dropped so the next start looks them up afresh.
        this.titleView = null;
        this.seekBar = null;
        this.hideRefreshItem();
    }

    /**
     * A background color of -1 leaves the controls bar unchanged; the foreground color always goes
     * to applyToolbarColors.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Receives SetRingtoneService's RINGTONE_SET and ERROR broadcasts while the activity is
     * started.
     */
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
     * Installs playlists handed back by the manager, triggers expansion when no saved file is
     * usable and hides refresh progress when expansion ends or fails.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.Audio187355.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist is swapped: the service gets the new list when it
                // has no playlist or holds the activity's old one. Example: the service plays
                // another screen's playlist, so it keeps playing that one.
                boolean updateService = !(Audio187355.this.audioService == null
                        || Audio187355.this.audioService.getPlaylist() != null
                        && !Audio187355.this.audioService.getPlaylist().isSameAs(Audio187355.this.playlist));
                // Modes are read before the playlist is swapped, since getRepeatMode and
                // getShuffleMode can fall back on this.playlist.
                Playlist.RepeatMode repeatMode = Audio187355.this.getRepeatMode();
                Playlist.ShuffleMode order = Audio187355.this.getShuffleMode();
                Playlist loaded = Audio187355_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    Audio187355.this.playlist = loaded;
                    Audio187355.this.playlist.repeatMode = repeatMode;
                    Audio187355.this.playlist.shuffleMode = order;
                    // mergePlaylist runs after the modes are applied, so the service's copy
                    // carries the stored shuffle and repeat settings.
                    Audio187355.this.mergePlaylist(Audio187355.this.playlist);
                    Audio187355.this.refreshAdapter();
                    Audio187355.this.updateShuffleIcon(Audio187355.this.getShuffleMode());
                    Audio187355.this.updateRepeatIcon(Audio187355.this.getRepeatMode());
                    // The loaded list, now with modes and position applied, is written back
                    // through the manager.
                    Audio187355.this.savePlaylist();
                    if (updateService) {
                        Audio187355.this.audioService.setPlaylist(Audio187355.this.playlist);
                        Audio187355.this.audioService.startPosition = 0;
                    }

                    Audio187355.this.refreshPlaybackUi();
                    if (Audio187355.this.audioService != null && Audio187355.this.isPlayingCurrentPlaylist()
                            && Audio187355.this.audioService.getState() == AudioService.PlaybackState.Paused
                            && Audio187355.this.blinkTimer != null) {
                        Audio187355.this.blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev571588.app662278.Audio187355.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: rebuild by expansion, which answers with
                // PLAYLIST_EXPANDED.
                Audio187355.this.expandPlaylist();
            } else if ("com.mivorio.dev571588.app662278.Audio187355.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = !(Audio187355.this.audioService == null
                        || Audio187355.this.audioService.getPlaylist() != null
                        && !Audio187355.this.audioService.getPlaylist().isSameAs(Audio187355.this.playlist));
                Playlist.RepeatMode repeatMode = Audio187355.this.getRepeatMode();
                Playlist.ShuffleMode order = Audio187355.this.getShuffleMode();
                Playlist loaded = Audio187355_PlaylistManager.getSharedPlaylist();
                if (loaded != null) {
                    Audio187355.this.playlist = loaded;
                    Audio187355.this.playlist.repeatMode = repeatMode;
                    Audio187355.this.playlist.shuffleMode = order;
                    Audio187355.this.mergePlaylist(Audio187355.this.playlist);
                    Audio187355.this.refreshAdapter();
                    Audio187355.this.updateShuffleIcon(Audio187355.this.getShuffleMode());
                    Audio187355.this.updateRepeatIcon(Audio187355.this.getRepeatMode());
                    if (updateService) {
                        Audio187355.this.audioService.setPlaylist(Audio187355.this.playlist);
                        Audio187355.this.audioService.startPosition = 0;
                    }
                }

                // Progress is hidden even when no playlist came back.
                Audio187355.this.hideRefreshItem();
            } else if (!"com.mivorio.dev571588.app662278.Audio187355.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev571588.app662278.Audio187355.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Among error statuses only an expanding error changes the UI, by hiding the
                // refresh progress.
                String status = intent.getStringExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS");
                if (status != null) {
                    switch (PlaylistStatus.valueOf(status)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio187355.this.hideRefreshItem();
                            return;
                        default:
                            return;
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
     * Mirrors playback broadcasts into the controls, title and rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about another playlist's playback are ignored, so this screen's controls
            // never follow a foreign playlist.
            if (!Audio187355.this.isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.STATE");
                intent.getIntExtra("com.mivorio.dev571588.app662278.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the now-playing text, the pause button and a zeroed elapsed
                    // time before the track starts.
                    case Preparing:
                        if (Audio187355.this.audioService != null) {
                            Audio187355.this.setTrackTitle(Audio187355.this.audioService.getNowPlayingText());
                        }
                        Audio187355.this.updatePlayPauseButtons(true);
                        Audio187355.this.stopBlink();
                        if (Audio187355.this.seekBar != null) {
                            Audio187355.this.seekBar.setProgress(0);
                        }
                        Audio187355.this.setCurrentTime("0:00");
                        break;
                    // Stopped zeros progress and shows play; the title is blanked unless the
                    // placeholder is already showing.
                    case Stopped:
                        Audio187355.this.resetProgress();
                        Audio187355.this.updatePlayPauseButtons(false);
                        Audio187355.this.stopBlink();
                        if (Audio187355.this.statusText != null
                                && !Audio187355.this.statusText.equals(Audio187355.this.getString(R.string.no_track))) {
                            Audio187355.this.setTrackTitle("");
                        }
                        break;
                    // refreshPlaybackUi sets the duration and restarts the one-second poll.
                    case Playing:
                        Audio187355.this.refreshPlaybackUi();
                        Audio187355.this.updatePlayPauseButtons(true);
                        Audio187355.this.stopBlink();
                        break;
                    // Paused shows play and starts blinking the elapsed time.
                    case Paused:
                        Audio187355.this.updatePlayPauseButtons(false);
                        if (Audio187355.this.blinkTimer != null) {
                            Audio187355.this.blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = Audio187355.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio187355.this.seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev571588.app662278.extra.SEEK_POSITION", 0);
                    Audio187355.this.seekBar.setProgress(position);
                    Audio187355.this.setCurrentTime(TimeFormatter.format(position));
                }
                return;
            }

            if ("com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.NOW_PLAYING_TEXT");
                if (text != null && text.length() != 0) {
                    // While stopped, new text blanks the title unless the placeholder is showing;
                    // empty or missing text shows the placeholder.
                    if (Audio187355.this.audioService != null
                            && Audio187355.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio187355.this.statusText != null
                            && !Audio187355.this.statusText.equals(Audio187355.this.getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = Audio187355.this.getString(R.string.no_track);
                }
                Audio187355.this.setTrackTitle(text);
                return;
            }

            if (!"com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev571588.app662278.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio187355.this.setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Walks the activity's playlist in the background, bringing each row's cache record in line
     * with files on disk and with what the service is playing, and redraws the list only if
     * something changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Assigned before execute; the task reads the activity's playlist and services from its
         * background thread.
         */
        Audio187355 activity;

        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean storageAvailable = CacheSettings.isCacheEnabled();
                boolean canDownload = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    boolean isCurrent = currentPlaylist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem playingItem = isCurrent ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = currentPlaylist.size();
                    // Checking isCancelled on each row lets the cancel in onStop end the scan
                    // early.
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isPlayingItem = item.matches(playingItem);
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag survives only while the cache setting is
                                    // on and the file exists. Example: cache disabled with the
                                    // file still present, so the flag is cleared anyway.
                                    if (!(storageAvailable && this.activity.hasCachedFile(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, QUEUED downloadable rows that are not
                                // live streams are queued again; PLAYING or STREAMING records for
                                // anything but the item the service is playing become STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isCurrent || !isPlayingItem)) {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The row the service is playing gets STREAMING or PLAYING while
                            // playing, PAUSED when paused, and is left alone otherwise; this step
                            // also covers rows the cache does not track.
                            if (isCurrent && isPlayingItem) {
                                CacheItem.CacheState newStatus;
                                if (this.activity.audioService.isPlaying()) {
                                    newStatus = this.activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only the downloaded flags are checked against the
                    // files.
                    int count = currentPlaylist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && this.activity.hasCachedFile(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws rows only when something changed, the task was not cancelled and the list still
         * exists.
         */
        @Override
        protected final void onPostExecute(Boolean changed) {
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
