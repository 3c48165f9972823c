/*
 * Shows a list of audio tracks with play, pause, seek, shuffle and repeat controls, and drives a
 * bound AudioService for playback and an AudioCacheService for downloads. onCreate builds the
 * playlist either directly from resource arrays or by asking Audio187329_PlaylistManager to load
 * or expand it, and the manager answers with local broadcasts that PlaylistManagerReceiver handles
 * by taking the playlist from the manager's shared slot. onStart binds both services and registers
 * the receivers, and onStop unbinds and unregisters them. Playback commands go to the service as
 * startService intents, and its state comes back as broadcasts to AudioServiceReceiver. The
 * playlist field, the service references and the shuffle and repeat modes kept in
 * SharedPreferences are shared by all these paths.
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

// Main streaming audio activity
public class Audio187329 extends MivorioActivity 
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Receives the player's local broadcasts, registered in onStart and unregistered in onStop,
     * and mirrors the reported state onto the seek bar, time labels, title and play or pause
     * buttons.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // started from another playlist does not move these controls.
            if (!isCurrentPlaylistPlaying())
                return;

            if (AUDIO_STATE_CHANGED_ACTION.equals(action)) {
                // State has changed
                SeekBar bar;
                String stateName = intent.getStringExtra(AUDIO_STATE_EXTRA);

                intent.getIntExtra(PLAYER_TYPE_EXTRA, 0);

                // The broadcast must carry a name matching a PlaybackState constant; Enum.valueOf
                // throws for an unknown name and for a missing (null) extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing resets position and time to zero and shows the pause button early,
                    // so the controls look busy while the track loads.
                    case Preparing:
                        // Get timer ready
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // updatePlayPauseButtons still shows the play button if this playlist is
                        // not the service's, because it ANDs the request with
                        // isCurrentPlaylistPlaying.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playback has started
                        refreshPlaybackControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused starts the blinker, which toggles the current-time label until
                    // stopBlinking runs on the next Preparing, Playing or Stopped state.
                    case Paused:
                        // Playback has paused
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    case Stopped:
                        // Playback has stopped
                        bar = seekBar;
                        if (bar == null) {
                            seekBar = bar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (bar != null) {
                            bar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track leaves a blank title, except that an existing "no track"
                        // text is kept as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                }
                // Every state change redraws all rows so each row can show its new play state;
                // this relies on recyclerView having been set in onCreate.
                RecyclerView recyclerView = Audio187329.this.recyclerView;

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (AUDIO_POSITION_CHANGED_ACTION.equals(action)) {
                // Playback has progressed
                if (seekBar != null) {
                    // The position extra is in the same units as the seek bar maximum, which
                    // refreshPlaybackControls takes from getDuration, and TimeFormatter turns the
                    // same value into the label.
                    int seekPosition = intent.getIntExtra(AUDIO_SEEK_POSITION_EXTRA, 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if (AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION.equals(action)) {
                String nowPlayingText = intent.getStringExtra(AUDIO_NOW_PLAYING_TEXT_EXTRA);
                // An empty or missing now-playing text is shown as the "no track" string instead
                // of a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null) {
                    // While stopped, a non-empty now-playing text is replaced by a blank title
                    // unless the title already reads "no track", matching the Stopped case above.
                    AudioService.PlaybackState state = audioService.getState();
                    if (state == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (AUDIO_TRACK_CHANGED_ACTION.equals(action)) {
            } else if (AUDIO_ERROR_ACTION.equals(action)) {
                // Playback has encountered an error
                String message = intent.getStringExtra(AUDIO_ERROR_MESSAGE_EXTRA);

                // The error text takes the title slot; a broadcast without a message leaves the
                // title as it was.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs on a worker thread to bring each playlist row's cache record into step with the files
     * on disk and with what the player is doing, and redraws the list afterwards if any record
     * changed. The activity field must be set before execute, as cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask<Object, AudioItem, Boolean> {

        /**
         * Back-reference set by the creator before execute; every field read in doInBackground
         * goes through it.
         */
        Audio187329 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean changed) {
            // onStop cancels the task, so a result arriving after that does not touch the list.
            if (!isCancelled()) {
                if (changed.booleanValue() && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object obj[]) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // Both settings are read once per run, so a change made while the loop runs takes
                // effect on the next sync.
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    // When the service holds another playlist, currentItem is AudioItem.empty(),
                    // which item.matches compares each row against, so no row is treated as the
                    // one playing.
                    boolean isCurrent = playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = playlist.size();
                    // The loop checks for cancellation on each row so onStop can end a long sync
                    // early.
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.matches(currentItem);

                            // Only uris the cache service already tracks are reconciled; untracked
                            // rows are left alone apart from the play state below.
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // A record marked downloaded keeps the mark only when caching
                                    // is on and its file still exists; otherwise the mark is
                                    // cleared.
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // The state used here comes from the CacheItem fetched at the top
                                // of this row's checks.
                                CacheItem.CacheState refreshState = cacheItem.state;
                                // With auto-download on, rows still QUEUED are queued with the
                                // service again, but only when the item is downloadable and is not
                                // a live stream.
                                if (queueEnabled && refreshState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (refreshState == CacheItem.CacheState.PLAYING || refreshState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any row that is not the
                                    // service's current item is turned into STOPPED, so at most
                                    // the current item shows as playing.
                                    if (!isCurrent || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // For the service's current item the record takes PLAYING, STREAMING
                            // when the service streams, or PAUSED; when the service is neither
                            // playing nor paused the record keeps its state.
                            if (isCurrent && isCurrentItem) {
                                CacheItem.CacheState state = null;
                                boolean updateState = false;
                                if (activity.audioService.isPlaying()) {
                                    state = CacheItem.CacheState.PLAYING;
                                    if (activity.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    updateState = true;
                                } else if (activity.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    updateState = true;
                                } 
                                if (updateState) {
                                    activity.audioCacheService.setStatus(uri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the file checks run, since there is no
                    // current item to mark.
                    int cnt = playlist.size();
                    for (int i = 0; i < cnt && !isCancelled(); i++) {
                        AudioItem item = playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (!(cacheEnabled && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.hasCachedFile(cacheItem.fileName))
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The boxed flag reaches onPostExecute, which redraws the list only when it is true.
            return new Boolean(changed);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Handles the playlist manager's broadcasts; loaded and expanded playlists are handed over
     * through Audio187329_PlaylistManager's shared playlist slot, not in the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String      action = intent.getAction();
            
            if (PLAYLIST_LOADED_ACTION.equals(action)) {

                // The decision is made before the playlist field is replaced: a service with no
                // playlist, or one holding the same playlist as this screen, is given the new one.
                boolean syncPlayer = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        syncPlayer = true;
                }

                // The modes are read from preferences before the swap and written onto the new
                // playlist, so the user's current shuffle and repeat choice overrides whatever the
                // loaded file held.
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                Playlist temp = Audio187329_PlaylistManager.getSharedPlaylist();
                if (temp != null) {
                    playlist = temp;

                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    // syncPlaylistWithPlayer carries the service's current track over to the new
                    // playlist when the service holds the same playlist.
                    syncPlaylistWithPlayer(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    // Save the playlist to the working file
                    savePlaylist();

                    // syncPlayer was set only when audioService was non-null, so the service is
                    // present here.
                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlaybackControls();

                    // After a reload the paused indication is restored, since the refresh above
                    // redraws the controls without blinking.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) 
                                blinker.start();
                        }
                    }
                }
            } else if (PLAYLIST_NOT_LOADED_ACTION.equals(action)) {
                // A playlist that could not be loaded from its file is rebuilt from the resource
                // arrays instead.
                expandPlaylist();
            } else if (PLAYLIST_EXPANDED_ACTION.equals(action)) {
                // Same hand-over as for a loaded playlist, without savePlaylist, because
                // expandPlaylist asks the manager to save after expanding.
                boolean syncPlayer = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist))
                        syncPlayer = true;
                }
                Playlist.RepeatMode savedRepeat = getRepeatMode();
                Playlist.ShuffleMode savedShuffle = getShuffleMode();
                Playlist temp = Audio187329_PlaylistManager.getSharedPlaylist();
                if (temp != null) {
                    playlist = temp;

                    playlist.repeatMode = savedRepeat;
                    playlist.shuffleMode = savedShuffle;
                    syncPlaylistWithPlayer(playlist);

                    refreshPlaylistAdapter();

                    updateShuffleIcon(getShuffleMode());

                    updateRepeatIcon(getRepeatMode());

                    if (syncPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The refresh spinner stops whether or not the manager produced a playlist.
                stopRefreshSpin();
            } else if (PLAYLIST_SAVED_ACTION.equals(action)) {
            } else if (PLAYLIST_ERROR_ACTION.equals(action)) {
                String text = intent.getStringExtra(PLAYLIST_STATUS_EXTRA);
                if (text != null) {
                    // The status extra must name a PlaylistStatus constant; valueOf throws
                    // otherwise.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch(status) {
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;

                    case ERROR_EXPANDING:
                        // Only an expansion error ends the refresh spinner; load and save errors
                        // change nothing on screen.
                        stopRefreshSpin();
                        break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String      action = intent.getAction();
            
            if (SET_RINGTONE_STATUS_ACTION.equals(action)) {
            } else if (SET_RINGTONE_ERROR_ACTION.equals(action)) {
            }

        }

    }

    static private String getAnalyticsEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds a row's context menu using the action constant as the group id and the row position
     * as the item id; onContextItemSelected reads both back. An invalid position leaves the menu
     * empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        Playlist plist = this.playlist;
        AudioItem item = null;

        if (plist != null && plist.isValidIndex(position)) {
            item = plist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(context_menu_track_info, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony radio, checked by hasTelephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(context_menu_ringtone, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(context_menu_notification_sound, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(context_menu_alarm_sound, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(context_menu_share, position, 0, R.string.audio_context_menu_share);
            }
            // Cache, uncache and delete are offered only for downloadable items that are not live
            // streams.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                menu.add(context_menu_cache_and_play, position, 0, R.string.audio_context_menu_cache_and_play);
                menu.add(context_menu_cache, position, 0, R.string.audio_context_menu_cache);
                menu.add(context_menu_uncache, position, 0, R.string.audio_context_menu_uncache);
                menu.add(context_menu_delete, position, 0, R.string.audio_context_menu_delete);
            }
            menu.add(context_menu_reset, position, 0, R.string.audio_context_menu_reset);
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes, such as a RecyclerView position of -1 for a row being removed, are
        // ignored.
        if (index < 0) {
            return;
        }

        // Click action is start playing track
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio187329_activity_title);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the parent screen can be reached is left to navHelper with the given key.
        return navHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Mirrors the title text so receivers can compare it with the "no track" string without
     * reading the view; it is saved and restored across recreation.
     */
    private String  statusText;
    private int toolbarColor;

    /**
     * Each receiver is non-null exactly while it is registered, from onStart to onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;

    // Dialog and track info
    private View         trackInfoView;
    /**
     * The track-info dialog's content and scroll offset; onSaveInstanceState stores them and
     * onCreate restores them so an open dialog survives recreation.
     */
    int        trackInfoScrollY;
    String     trackInfoTitle;
    String     trackInfoAlbum;
    String     trackInfoArtist;
    String     trackInfoYear;
    String     trackInfoShoutcast;
    String     trackInfoDescription;
    /**
     * The item whose details are being fetched; non-null while a lookup runs, and saved so the
     * lookup can restart after recreation.
     */
    AudioItem  pendingItem;
    /**
     * The running lookup; cancelled when its progress dialog is cancelled or the activity is
     * destroyed.
     */
    MetadataTask   metadataTask;
    /**
     * The uri whose status page last failed to load; isNewHtml compares against it so that uri
     * skips the fetch on the next track-info request.
     */
    volatile String lastBadHtml;
    
    /**
     * True when the playlist is built and saved by the playlist manager rather than directly from
     * resources; it decides whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * Set on a fresh launch not started from a notification, asking for track 0 to play once both
     * the service and the playlist are ready.
     */
    private boolean autoPlayPending;

    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner start requested before the menu existed, so onCreateOptionsMenu can start
     * it later.
     */
    private boolean refreshSpinning;
    /**
     * Whether the options menu keeps its refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;

    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Resource id of the app name, looked up once in onCreate and used in the fallback share text.
     */
    int appNameRes = -1;
    /**
     * A pending sound request: the type is one of the request codes 1 to 3 and the index a
     * playlist row; -1 means none. They survive the trip to the settings screen or the permission
     * dialog.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private static boolean enabled = true;

    private CacheClient cacheClient;

    /**
     * Package name used to open this app's write-settings page.
     */
    private static final String playerPackage = "com.mivorio.dev571588.app662278";
    private static final String AUDIO_START_ACTION = "com.mivorio.dev571588.app662278.audio.action.START";
    private static final String AUDIO_PLAY_ACTION = "com.mivorio.dev571588.app662278.audio.action.PLAY";
    /**
     * The AudioServiceReceiver filter in onStart is built from these actions.
     */
    private static final String AUDIO_STATE_CHANGED_ACTION = "com.mivorio.dev571588.app662278.broadcast.STATE_CHANGED";
    private static final String AUDIO_POSITION_CHANGED_ACTION = "com.mivorio.dev571588.app662278.broadcast.POSITION_CHANGED";
    private static final String AUDIO_TRACK_CHANGED_ACTION = "com.mivorio.dev571588.app662278.broadcast.TRACK_CHANGED";
    private static final String AUDIO_ERROR_ACTION = "com.mivorio.dev571588.app662278.broadcast.ERROR";
    private static final String AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION = "com.mivorio.dev571588.app662278.broadcast.NOW_PLAYING_TEXT_CHANGED";

    private static final String TRACK_INDEX_EXTRA = "com.mivorio.dev571588.app662278.extra.TRACK_INDEX";
    private static final String PLAYLIST_ID_EXTRA = "com.mivorio.dev571588.app662278.extra.PLAYLIST_ID";
    private static final String AUTO_PLAY_TRACK_ID_EXTRA = "AutoPlayTrack";
    private static final String AUDIO_STATE_EXTRA = "com.mivorio.dev571588.app662278.extra.STATE";
    private static final String AUDIO_ERROR_MESSAGE_EXTRA = "com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE";
    private static final String AUDIO_SEEK_POSITION_EXTRA = "com.mivorio.dev571588.app662278.extra.SEEK_POSITION";
    private static final String AUDIO_NOW_PLAYING_TEXT_EXTRA = "com.mivorio.dev571588.app662278.extra.NOW_PLAYING_TEXT";
    private static final String PLAYER_TYPE_EXTRA = "com.mivorio.dev571588.app662278.extra.PLAYER_TYPE";

    /**
     * Actions sent to Audio187329_PlaylistManager; its replies use the broadcast actions below.
     */
    private static final String PLAYLIST_EXPAND_ACTION = "com.mivorio.dev571588.app662278.Audio187329.PlaylistManager.action.EXPAND";
    private static final String PLAYLIST_LOAD_ACTION = "com.mivorio.dev571588.app662278.Audio187329.PlaylistManager.action.LOAD";
    private static final String PLAYLIST_SAVE_ACTION = "com.mivorio.dev571588.app662278.Audio187329.PlaylistManager.action.SAVE";

    private static final String PLAYLIST_MANAGER_BROADCAST_PREFIX = "com.mivorio.dev571588.app662278.Audio187329.PlaylistManager.broadcast.";
    private static final String PLAYLIST_LOADED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String PLAYLIST_NOT_LOADED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String PLAYLIST_SAVED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String PLAYLIST_EXPANDED_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String PLAYLIST_ERROR_ACTION = PLAYLIST_MANAGER_BROADCAST_PREFIX + "ERROR";

    /**
     * Extras for SetRingtoneService; its replies use the two actions registered for
     * SetRingtoneReceiver.
     */
    private static final String SET_RINGTONE_AUDIO_ITEM_EXTRA = "com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_ITEM";
    private static final String SET_RINGTONE_AUDIO_FOLDER_EXTRA = "com.mivorio.dev571588.app662278.SetRingtoneService.AUDIO_FOLDER";
    private static final String SET_RINGTONE_RINGTONE_TYPE_EXTRA = "com.mivorio.dev571588.app662278.SetRingtoneService.RINGTONE_TYPE";
    private static final String SET_RINGTONE_BROADCAST_PREFIX = "com.mivorio.dev571588.app662278.SetRingtoneService.";
    private static final String SET_RINGTONE_STATUS_ACTION = SET_RINGTONE_BROADCAST_PREFIX + "RINGTONE_SET";
    private static final String SET_RINGTONE_ERROR_ACTION = SET_RINGTONE_BROADCAST_PREFIX + "ERROR";

    private static final String CACHE_DOWNLOAD_ACTION = "com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD";
    private static final String CACHE_DELETE_ACTION = "com.mivorio.dev571588.app662278.AudioCache.action.DELETE";
    private static final String CACHE_URI_EXTRA = "com.mivorio.dev571588.app662278.extra.FROM_URI";
    private static final String CACHE_AUTOPLAY_EXTRA = "com.mivorio.dev571588.app662278.extra.AUTOPLAY";
    private static final String CACHE_AUTOPLAY_INTENT_EXTRA = "com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT";

    private static final String ACTION_PREFIX_EXTRA = "com.mivorio.dev571588.app662278.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String PLAYLIST_LOAD_INTENT_EXTRA = "com.mivorio.dev571588.app662278.extra.PLAYLIST_LOAD_INTENT";
    private static final String TITLE_EXTRA = "com.mivorio.dev571588.app662278.extra.TITLE";
    private static MivorioActivity.NavigationChecker navHelper = new MivorioActivity.NavigationChecker();

    private static final String PLAYLIST_SAVE_FILE_NAME_EXTRA = "com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME";
    private static final String PLAYLIST_STATUS_EXTRA = "com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS";
    /**
     * Request code for the system settings screen, kept apart from the permission request codes 1
     * to 3 so onActivityResult can tell it apart.
     */
    private static final int requestWriteSettingsPermission = 50;

    /**
     * Preferences file for the shuffle and repeat modes; scroll position and player state go to
     * getPreferences instead, which is a separate file.
     */
    private static final String SHARED_PREFS_NAME = playerPackage + ".AudioActivity";

    /**
     * Gate the ringtone, notification, alarm and share context-menu entries and their handlers.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;

    private boolean showShareAction;

    /**
     * Group ids of the context-menu actions; each one is distinct so the group id alone selects
     * the action in onContextItemSelected.
     */
    private static final int context_menu_track_info = 6;
    private static final int context_menu_cache_and_play = 11;
    private static final int context_menu_cache = 12;
    private static final int context_menu_uncache = 13;
    private static final int context_menu_play = 14;
    private static final int context_menu_select = 15;
    private static final int context_menu_pause = 16;
    private static final int context_menu_stop = 17;
    private static final int context_menu_reset = 18;
    private static final int context_menu_delete = 19;
    private static final int context_menu_ringtone = 1;
    private static final int context_menu_notification_sound = 2;
    private static final int context_menu_alarm_sound = 3;
    private static final int context_menu_share = 4;

    /**
     * Permission request codes that also serve as the stored sound type; requestSetSoundPermission
     * and onRequestPermissionsResult map each to a RingtoneManager type.
     */
    private static final int requestFileSavePermission = 1;
    private static final int requestNotificationSavePermission = 2;
    private static final int requestAlarmSavePermission = 3;

    /**
     * Ids for the managed dialogs created in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int dialog_track_info = 2;
    private static final int dialog_getting_info = 3;

    private TextView  trackTitleView;

    private boolean blinkVisible;

    /**
     * Created with the activity, so it posts to the main thread; lookup results use it to touch
     * views and dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Views cached on first use; onStop clears seekBar and trackTitleView so they are looked up
     * again afterwards.
     */
    private TextView  currentTimeView;
    private TextView  totalTimeView;
    private SeekBar   seekBar;
    private ImageButton   playButton;
    private ImageButton pauseButton;
    /**
     * Placeholder tints, replaced by applyColorTheme in onCreate before the icons use them.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * reset to -1 once acted on.
     */
    private int autoPlayTrack = -1;

    private AudioService   audioService;
    /**
     * serviceBound is true after the connection callback; serviceStarting marks a bind that was
     * requested, and either one makes onStop unbind.
     */
    private boolean  serviceBound = false;
    private boolean  serviceStarting = false;
    private AudioCacheService audioCacheService;
    /**
     * Holds bindService's return value from onStart, and is also set by the connection callback.
     */
    private boolean  cacheBound;

    
    /**
     * Builds share text as "title (album, artist, year)", leaving out empty parts, and adds a
     * space and the uri for remote items. For title "Song", no album, artist "Band" and year
     * "1999" the text is "Song (Band, 1999)". Without a title only the uri is used; the result is
     * wrapped in the listening_to string.
     */
    private String buildShareText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", " + year;
                            }
                        } else if (hasYear) {
                            text += year;
                        }
                    }
                    text += ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = url; // no title info so just the url
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Stores the type and row first so the rationale dialog or permission callback can finish the
     * job. When storage write permission is already held it sets the sound at once and clears the
     * pending request.
     */
    private void requestSetSoundPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        
        int permissionCheck = ContextCompat.checkSelfPermission(this,
              Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean showRationale = false;
            showRationale = ActivityCompat.shouldShowRequestPermissionRationale( this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // Without a rationale to show, the system prompt is raised with the type as request
            // code, so onRequestPermissionsResult can map it back.
            if (!showRationale) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            } else {
                showPermissionDialog(getString(R.string.file_save_permission_request), 
                                     permissionRequestClickListener,
                                     permissionRequestCancelListener);
            }
        } else { // already granted
            // Each request code maps to its RingtoneManager type; any other value does nothing but
            // still clears the pending request.
            switch (type) {
            case requestFileSavePermission:
                setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                break;

            case requestNotificationSavePermission:
                setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case requestAlarmSavePermission:
                setAsSound(index, RingtoneManager.TYPE_ALARM);
                break;

            default:
                // nothing to do
                break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * The positive button opens this app's write-settings page, whose return arrives in
     * onActivityResult with requestWriteSettingsPermission; any other button drops the pending
     * request.
     */
    private DialogInterface.OnClickListener writeSettingsPermissionRequestClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
            case Dialog.BUTTON_POSITIVE:
                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:" + playerPackage));
                startActivityForResult(intent, requestWriteSettingsPermission);
                break;

            case Dialog.BUTTON_NEGATIVE:
            default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
        }
    };

    private DialogInterface.OnCancelListener writeSettingsPermissionRequestCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialogInterface) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    };

    /**
     * The positive button raises the storage permission prompt, using the stored type as request
     * code; any other button drops the pending request.
     */
    private DialogInterface.OnClickListener permissionRequestClickListener = new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialogInterface, int i) {
            switch (i) {
            case Dialog.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Audio187329.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        pendingRingtoneType);
                break;

            case Dialog.BUTTON_NEGATIVE:
            default:
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
                break;
            }
        }
    };

    private DialogInterface.OnCancelListener permissionRequestCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialogInterface) {
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    };

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the given maximum age;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent(PLAYLIST_LOAD_ACTION, null,  this, Audio187329_PlaylistManager.class);
        loadIntent.putExtra(PLAYLIST_SAVE_FILE_NAME_EXTRA, "Audio187329_playlist.json");
        loadIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Finishes a lookup: the pending state is cleared at once so the lookup no longer counts as
     * running, while the view work is posted to the main thread. Station details are used only
     * when info is non-null and not the empty result; album, artist and year are always blank
     * here.
     */
    void showTrackInfo(AudioItem item, TrackResult info) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    String title;
                    String album;
                    String artist;
                    String year;
                    String shoutcastInfo;
                    String description;

                    removeDialog(dialog_getting_info);

                    // The comparison is by reference against TrackResult.empty().
                    if (info != null && info != TrackResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            // A reported song title is put under the item title after two line
                            // separators, for example "Station", a blank line, then the current
                            // song.
                            title = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            title = item.title;
                        } 
                        // A non-zero status is reported as online.
                        boolean isOnline = info.status != 0;
                        shoutcastInfo = getString(isOnline ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += lineSeparator + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
                        shoutcastInfo += lineSeparator + getString(R.string.metadata_peak_listeners, info.peakListeners);
                        shoutcastInfo += lineSeparator + getString(R.string.metadata_max_listeners, info.maxListeners);
                        shoutcastInfo += lineSeparator + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        title = item.title;
                        shoutcastInfo = "";
                    }
                    album = artist = year = "";
                    description = item.description;

                    trackInfoTitle = title;
                    trackInfoAlbum = album;
                    trackInfoArtist = artist;
                    trackInfoYear = year;
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(dialog_track_info);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Ends the finished lookup, so that the dialog it fills is not taken for one still pending
     * and opens scrolled to the top.
     */
    void refreshTrackInfo() {
        metadataTask = null;
        pendingItem = null;
        trackInfoScrollY = 0;
    }

    /**
     * Sequential mode resets the icon and uses the inactive tint; shuffle keeps the current
     * drawable and uses the active tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                color = inactiveColor;
                break;
            case SHUFFLE:
                color = activeColor;
                break;
            default:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's. The service's copy is
     * reshuffled only when its order differs from this playlist's, so a shared playlist is not
     * shuffled twice. The mode is then stored and a toast shows any non-empty message; menu
     * choices pass null and show none.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
        Playlist player = null;
        Playlist playlist = this.playlist;

        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            player = audioService.getPlaylist();
        }
        if (player != null) {
            player.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !player.hasSameOrder(playlist)) {
                    player.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getShuffleMode reads the new value straight
                // afterwards.
                editor.commit();
            }
            
        }

        if (msg == null || msg.length() <= 0) {
            return;
        }
        showToast(msg);
    }

    /**
     * One-track repeat swaps to the repeat-one drawable; off uses the inactive tint and the other
     * modes the active tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
            case OFF:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ONE_TRACK:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                color = activeColor;
                break;
            case ALL_TRACKS:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            default:
                view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the icon, stores it under
     * REPEAT_MODE, and shows a toast only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg){
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        Playlist playlist = this.playlist;
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
            
        }
        if (msg == null || msg.length() <= 0) {
            return;
        }
        showToast(msg);
    }

    /**
     * Shows exactly one of the play and pause buttons; pause shows only when asked for and the
     * service holds this playlist. The buttons are looked up on first use.
     */
    private void updatePlayPauseButtons(boolean startPlaying) {
        boolean playing = startPlaying;
        playing = playing && isCurrentPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    // True when a cached file for the given name exists on disk
    private boolean hasCachedFile(String fileName) {
        // False for a missing service or an empty name; otherwise the file path comes from the
        // cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * True for a non-null uri that differs from the last failed one; null gives false.
     */
    private boolean isNewHtml(String html) {
        boolean isNew = false;
        if (html != null && !html.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * Reuses a single Toast, so a new message replaces the showing one instead of queueing behind
     * it; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(Audio187329.this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Stores the pending request first, since the user leaves for the settings screen and the
     * result comes back through onActivityResult.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRingtoneType = type;
        pendingTrackIndex = index;
        showPermissionDialog(getString(R.string.write_settings_permission_request), 
                         writeSettingsPermissionRequestClickListener,
                         writeSettingsPermissionRequestCancelListener);
    }

    /**
     * Hands a new playlist to the service while keeping its current track. If the service's
     * playlist already equals this screen's, only the player state is copied. If it is a different
     * playlist, nothing is handed over. Otherwise the current index is found again, which matters
     * when the new playlist was reordered.
     */
    private void syncPlaylistWithPlayer(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist player = audioService.getPlaylist();
            if (player != null) {
                Playlist.prepare();
                // synchronize the current playlist with the player here
                // unless the current activity playlist is already synchronized
                if (!player.isEqualTo((Object) playlist)) {
                    // A service playing some other playlist keeps it; the new list is not pushed
                    // to it.
                    if (!player.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = player.getCurrentIndex();
                    // The service's index is kept only if it still points at its current item;
                    // otherwise the item is searched in the new list, first as an item and then by
                    // uri. For example, an item at index 3 that moved to index 5 is found at 5.
                    if (index == -1 || !AudioItem.areSame(player.getItem(index), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(serviceItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }
            // Reached when the service has no playlist or the two are already in step, and after a
            // successful index search.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * A colour of -1 takes the toolbar theme's foreground colour, otherwise the given colour is
     * used. The inactive tint is a secondary colour derived from it when the toolbar theme
     * attribute resolves, and equals the active one when it does not.
     */
    private void applyColorTheme(int color) {
        ImageView iv;
        TextView tv;
        int activeLightColor;

        if (color != -1) {
            this.activeColor = color;
        } else {
            int idx = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (idx != 0) {
                this.activeColor = ThemeUtils.getForegroundColor(ThemeUtils.getThemedContext(this, idx));
            }
        }

        activeLightColor = this.activeColor;
        inactiveColor = this.activeColor;

        int idx = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (idx != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, idx), activeLightColor);
        }

        // Change the icon colors
        iv = (ImageView) findViewById(R.id.play);
        if (iv != null)
            iv.setColorFilter(activeLightColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null)
            iv.setColorFilter(activeLightColor, PorterDuff.Mode.SRC_IN);

        tv = (TextView) findViewById(R.id.track_title);
        if (tv != null)
            tv.setTextColor(activeLightColor);

        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null)
            tv.setTextColor(activeLightColor);
        
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null)
            iv.setColorFilter(activeLightColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.next);
        if (iv != null)
            iv.setColorFilter(activeLightColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null)
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        // Change the label colors
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null)
            tv.setTextColor(activeLightColor);

    }

    /**
     * Checks that external storage is mounted, that the item exists and is not a live stream, and
     * that a ringtone is requested only on a device with telephony, then hands the work to
     * SetRingtoneService. getSoundTypeName throws for any type other than ringtone, notification
     * or alarm.
     */
    private void setAsSound(int index, int ringtoneOrNotifcation) {
        AudioItem item = null;
        final Playlist p = playlist;
        String currentState;

        currentState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(currentState)) {
            Toast.makeText(Audio187329.this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneOrNotifcation)), Toast.LENGTH_LONG).show();
            return;
        }

        if (p != null) {
            if (p.isValidIndex(index)) {
                item = p.getItem(index);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Audio187329.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneOrNotifcation)), Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneOrNotifcation == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Audio187329.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent serviceIntent;
                    
                    serviceIntent = new Intent(Audio187329.this, SetRingtoneService.class);
                    serviceIntent.putExtra(SET_RINGTONE_AUDIO_ITEM_EXTRA, item);
                    // The folder lets the service locate the item's file alongside the track's own
                    // data.
                    serviceIntent.putExtra(SET_RINGTONE_AUDIO_FOLDER_EXTRA, p.folder);
                    serviceIntent.putExtra(SET_RINGTONE_RINGTONE_TYPE_EXTRA, ringtoneOrNotifcation);

                    startService(serviceIntent);
                }
            } else {
                Toast.makeText(Audio187329.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(Audio187329.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Keeps statusText in step with the view and looks the view up on first use.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Starts a track on the service: the playlist's current index is set, the item is read from
     * the adapter at the same index, and the playlist is handed to the service before the play
     * action. Nothing is sent without an item or a connected service. recyclerView must already
     * exist.
     */
    private void playTrack(int trackIndex) {
        final AudioItem    item;
        final Playlist     playlist = this.playlist;

        int trackToPlay = trackIndex;

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        final RecyclerView recyclerView = Audio187329.this.recyclerView;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);

            audioService.startPosition = 0;
            // The position is reset and auto-resume turned off so the chosen track starts from the
            // beginning.
            audioService.setAutoResume(false);

            // Start playback
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio187329.this,  audioService.getClass());
            intent.putExtra(TRACK_INDEX_EXTRA, trackToPlay);
            startService(intent);
            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;
            // And display track info
            if (!serviceBound) {
                // A play before the bind has completed also binds with the same intent, so the
                // controls refresh when the connection arrives.
                serviceStarting = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    private String getSoundTypeName(int type) {
        int stringResId;

        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            stringResId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringResId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            stringResId = R.string.ringtone;
            break;
        default:
            // Only the three sound types are valid; any other type throws.
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringResId);
    }

    /**
     * On connection it stores the service, refreshes the controls and restores the paused blink.
     * It then shares one playlist between screen and service: an equal non-empty service playlist
     * replaces this screen's, an empty or missing one is replaced by this screen's. Finally any
     * pending autoplay runs.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // The binder holds a reference to the service whose get may return null, which the
            // checks below allow for.
            audioService = (AudioService) binder.serviceRef.get();

            serviceBound = true;
            refreshPlaybackControls();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) 
                        blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() != 0) {
                    // Adopting the service's object means positions and player state stay shared
                    // between screen and service.
                    if (playlist.isSameAs(temp)) {
                        playlist = temp;

                        audioService.startPosition = 0;

                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);

                    audioService.startPosition = 0;

                    audioService.setAutoResume(false);
                }
                // Unlike refreshPlaylistAdapter, this path plays without checking whether the
                // service is already playing.
                if (autoPlayTrack >= 0) {
                    // do autoplay now since player may be out of date
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    // do autoplay now since player may be out of date
                    autoPlayPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it points the cache service at its main data file, merges this screen's own
     * cache file into it, and starts a CacheSyncTask.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            audioCacheService = (AudioCacheService) binder.serviceRef.get();

            cacheBound = true;
            audioCacheService.changeCurrentFile("audio_cache.dat");
            audioCacheService.mergeFile("Audio187329_cache.dat");
            // Each connection brings the rows' cache records into step with the files.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio187329.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheClient = null;
        }
    };

    private SharedPreferences getPrefs() {
        return getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored name is read with OFF as default; valueOf throws for an unknown stored name. The
     * playlist, service and OFF fallbacks are used only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeat = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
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

    /**
     * Same lookup as getRepeatMode, with SEQUENTIAL as default and the PLAYLIST_MODE key.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row as listIndex, with 0 when none is fully visible, plus the
     * playlist's player state and current track; refreshPlaylistAdapter scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1)
                pos = 0;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
    }

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved dialog and
     * spinner state, then either starts the playlist manager or builds the playlist directly. The
     * service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoDialog = false;
        boolean gettingInfo = false;

        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio187329_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) leaves the inflated root with the id from its own layout.
            stub.setInflatedId(-1);
            View v = stub.inflate();
            if (v == null) {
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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameRes == -1) {
            appNameRes = AppInfo.getAppNameRes(this);
        }

        if (savedInstanceState != null) {
            // A restored pendingItem makes the getting-info dialog restart its lookup when it is
            // prepared again.
            trackInfoDialog = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingInfo = true;
            }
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
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_ID_EXTRA, -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay is wanted only on a first creation that was not opened from a notification, so
        // recreation or returning from the player notification does not restart playback.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // If the manager is already loading, for example after recreation, its broadcast will
        // deliver the playlist; only the refresh item and spinner state are set up here.
        if (!Audio187329_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio187329_track_types, R.array.Audio187329_track_files);
            if (playlistExpandable) {
                // Load playlist from file
                needRefreshAction = true;
                // A maximum age of 0 is passed while a track-info dialog is being restored,
                // otherwise DateUtils.DAY_IN_MILLIS (86,400,000 ms).
                loadPlaylist(trackInfoDialog || gettingInfo ? 0 : DateUtils.DAY_IN_MILLIS);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio187329/playlist_662278_571588_187329";
                Playlist.PlaylistExpander tracks = expander.fromResources(this, R.array.Audio187329_track_files, R.array.Audio187329_track_titles, R.array.Audio187329_track_descriptions, R.array.Audio187329_track_types);
                tracks.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.id = getClass().getName();
                // Resource-built playlists are shown at once and never saved, since
                // playlistExpandable is false.
                playlist = tracks.build();
                refreshPlaylistAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio187329_track_types, R.array.Audio187329_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio187329_PlaylistManager.isExpanding(this))  {
                startRefreshSpin();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
        
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
        	displayRotation = display.getRotation();
        }

        applyColorTheme(-1);
    }

    /**
     * Creates the adapter on the first call and swaps the playlist on later calls, then scrolls to
     * the saved row. If the service is ready, a pending autoplay starts only when the service is
     * stopped, or paused on another playlist, so ongoing playback is not interrupted; the request
     * is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        PlaylistAdapter adapter = null;

        if (recyclerView.getAdapter() == null) {
            // The activity is passed as the click and context-menu listener, so row taps reach
            // onItemClick and onCreateItemContextMenu.
            adapter = new PlaylistAdapter(this, this, this,  playlist, R.layout.audio_list_row_audio187329);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            LinearLayoutManager lm = layoutManager;

            if (lm != null) {
                lm.scrollToPosition(listIndex);
            }
        }
        
        if (playlist != null && audioService != null) {

            if (autoPlayTrack >= 0) {
                boolean synchronizedPlaylists = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                  (audioService.isPaused() && !synchronizedPlaylists)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean synchronizedPlaylists = playlist.isSameAs(audioService.getPlaylist());
                
                if (audioService.isStopped() || 
                  (audioService.isPaused() && !synchronizedPlaylists)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Puts a fresh playlist with the current modes into the manager's shared slot and asks the
     * manager to fill it from the resource arrays and save it to the JSON file; the answer arrives
     * as PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(PLAYLIST_EXPAND_ACTION, null, 
                                         getApplicationContext(), Audio187329_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.name = "Audio187329/playlist_662278_571588_187329";
        expander.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
		expander.id = getClass().getName();
        Audio187329_PlaylistManager.setSharedPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILES_RES_ID", R.array.Audio187329_track_files);
        expandIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio187329_track_titles);
        expandIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio187329_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio187329_track_types);
        expandIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.FILENAME", "Audio187329_playlist.json");
        expandIntent.putExtra("com.mivorio.dev571588.app662278.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshSpin();
    }

    /**
     * With the menu item present the spinner starts now and the flag is cleared; otherwise the
     * flag stays set for onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        refreshSpinning = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshSpinning = false;
        }
    }

    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshSpinning = false;
    }

    /**
     * Finds the seek bar again and, when the service holds this playlist, enables it and fills
     * duration, position and times, starting the one-second updater while playing. Otherwise it
     * resets everything to "no track" and redraws the list. The title is replaced only when none
     * is shown yet or it reads "no track".
     */
    private void refreshPlaybackControls() {
        final SeekBar   seekBar;

        this.seekBar = seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                boolean  isPrepared;

                seekBar.setEnabled(true);
                
                isPrepared = audioService.isPrepared();
                if (isPrepared) {
                    seekBar.setMax(audioService.getDuration());
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String time;
                    // A position of -1 is shown as 0 and "0:00".
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTimeText(time);
                    pos = audioService.getDuration();
                    if (pos != -1) {
                        time = TimeFormatter.format(pos);
                        setTotalTimeText(time);
                    } else {
                        time = "0:00";
                        setTotalTimeText(time);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, because setProgress from code reports fromUser as
                        // false, so broadcast updates never feed back into seekTo.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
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
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView recyclerView = this.recyclerView;
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
        
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The manager takes the playlist from its shared slot, so the slot is filled before the save
     * request is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(PLAYLIST_SAVE_ACTION, null, this, Audio187329_PlaylistManager.class);
        saveIntent.putExtra(PLAYLIST_SAVE_FILE_NAME_EXTRA, "Audio187329_playlist.json");
        Audio187329_PlaylistManager.setSharedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * True whenever the service holds the same playlist as this screen, whether it is playing,
     * paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying = false;
        if (audioService != null && playlist != null &&  playlist.isSameAs(audioService.getPlaylist())) {
            isPlaying = true;
        }
        return isPlaying;
    }

    private boolean canWriteSystemSettings() {
        boolean canChange = true;

        // Before Marshmallow write-settings access is granted at install, so only newer releases
        // ask Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canChange = Settings.System.canWrite(this);
        }
        return canChange;
    }

    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A phone type of 0 is TelephonyManager.PHONE_TYPE_NONE; a missing manager is treated as
        // having telephony.
        boolean hasTelephony = manager == null || manager.getPhoneType() != 0;
        return hasTelephony;
    }

    /**
     * Updates position and time every second and posts itself again only while the service is
     * playing, so the chain stops when playback stops. A position of -1 shows "0:00" and
     * ProgressBar clamps the negative progress to 0.
     */
    private Runnable seekBarUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    String time;

                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        time = TimeFormatter.format(pos);
                        setCurrentTimeText(time);
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekBarUpdater, 1000);
                    }
                }
            }
        }
    };

    // Toggles the current time label while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // Each run flips the label's visibility, so consecutive runs hide and show it.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the blink and leaves the label visible; it does nothing before the time view has been
     * found.
     */
    void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatch, int swatchTitle) {
        // -1 means no swatch; otherwise the controls bar takes the toolbar colour, and the title
        // colour, possibly also -1, goes to applyColorTheme.
        if (swatch  != -1) {
            toolbarColor = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                // Change background to this color
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyColorTheme(swatchTitle);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands this playlist and its current index to the service; pause and stop send their
     * actions. Previous and next go to the service when it holds this playlist, and otherwise only
     * move this playlist's current index. Shuffle toggles and repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {
        Audio187329 activity = this;

        if (v != null) {
            int viewId = v.getId();
            Intent intent;

            if (viewId == R.id.play) {
                if (activity.audioService != null) {
                    activity.audioService.setPlaylist(activity.playlist);
                    activity.audioService.startPosition = 0;
                    intent = new Intent(activity.audioService.getPlayAction(), null,  activity, activity.audioService.getClass());
                    // Without a playlist the service is asked for track 0.
                    intent.putExtra(TRACK_INDEX_EXTRA, activity.playlist != null ? activity.playlist.getCurrentIndex() : 0);
                    intent.putExtra(PLAYER_TYPE_EXTRA, 0);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (activity.audioService != null) {
                    intent = new Intent(activity.audioService.getPauseAction(),  null,  activity, activity.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (activity.audioService != null) {
                    intent = new Intent(activity.audioService.getStopAction(),  null,  activity, activity.audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (activity.isCurrentPlaylistPlaying()) {
                    intent = new Intent(activity.audioService.getPreviousAction(),  null,  activity, activity.audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView recyclerView = Audio187329.this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio187329.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (activity.isCurrentPlaylistPlaying()) {
                    intent = new Intent(activity.audioService.getNextAction(),  null,  activity, activity.audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView recyclerView = Audio187329.this.recyclerView;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio187329.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The current mode is read from preferences, not from the icon.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, Audio187329.this.getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, Audio187329.this.getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, Audio187329.this.getString(R.string.repeat_is_off));
                    break;
                }
            }
        }
    }

    /**
     * For track info, each section's heading, line and text are shown when its text is non-empty
     * and hidden otherwise. For the getting-info dialog, a lookup for pendingItem is started, and
     * with no pending item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;

        switch (id) {
        case dialog_track_info:
            View view;
            View v1;
            View v2;

            view = trackInfoView;
            // trackInfoView exists only after onCreateDialog has inflated it, and showingTrackInfo
            // is false once the dialog was dismissed.
            if (showingTrackInfo && view != null) {
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String title = null;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title = trackInfoTitle;
                    } else {
                        title = Audio187329.this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(title);
                }
                v1 = trackInfoView.findViewById(R.id.artist_heading);
                v2 = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    } 
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    } 
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                v1 = trackInfoView.findViewById(R.id.album_heading);
                v2 = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    } 
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    } 
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                v1 = trackInfoView.findViewById(R.id.year_heading);
                v2 = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    } 
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    } 
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                v1 = trackInfoView.findViewById(R.id.shoutcast_heading);
                v2 = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    } 
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    } 
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                v1 = trackInfoView.findViewById(R.id.description_heading);
                v2 = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (v1 != null) {
                        v1.setVisibility(View.VISIBLE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.VISIBLE);
                    } 
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore scroll position
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0,  trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (v1 != null) {
                        v1.setVisibility(View.GONE);
                    }
                    if (v2 != null) {
                        v2.setVisibility(View.GONE);
                    } 
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case dialog_getting_info:
            // Copied to a local so the lookups below keep the item even if pendingItem is cleared
            // meanwhile.
            final AudioItem    item = pendingItem;
            if (item != null) {
                // Live streams fetch their server's status page unless the last fetch for the uri
                // failed, which is remembered in lastBadHtml; then the dialog shows the title only.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        LoadListener htmlTask = new LoadListener(new Audio187329TrackResultCallback(this, item));
                        metadataTask = htmlTask;
                        // The callback shows the result through showTrackInfo, which clears
                        // metadataTask and pendingItem.
                        htmlTask.execute(new String[]{item.uri});
                    } else if (handler != null) {
                        // A uri whose status page failed before skips the fetch and shows the
                        // details directly.
                        handler.post(new Audio187329ShowTrackInfoRunnable(this, item));
                    }
                } else {
                    TrackInfoCallback shoutcastListener = new Audio187329TrackInfoLoadedCallback(this, item);

                    pendingItem = item;
                    // Other items read their tags from a bundled asset at folder/filename, or
                    // from the uri itself.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(shoutcastListener);
                        metadataTask = assetTask;
                        try {
                            String filename = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String assetPath;

                            if (folder != null && !"".equals(folder)) {
                                assetPath = folder + "/" + filename;
                            } else {
                                assetPath = filename;
                            }
                            // AssetManager.openFd throws an IOException for an asset it cannot
                            // open as a descriptor, including compressed ones; the catch below
                            // ends the lookup and shows the error.
                            assetTask.execute(new AssetFileDescriptor[]{Audio187329.this.getAssets().openFd(assetPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio187329TrackInfoErrorRunnable(this));
                            }
                        }
                    } else {
                        StreamInfoTask shoutcastTask = new StreamInfoTask(shoutcastListener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // Removal is posted so it runs after the dialog has been prepared and shown.
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(dialog_getting_info);
                        }
                    });
                }
            }
            break;

        default:
        }
    }
    
    /**
     * Share is promoted to an always-shown icon or removed; refresh is kept only for expandable
     * playlists, and a spin requested earlier starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpin();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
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

    /**
     * Shuffle choices leave handled false, so they also reach super.onOptionsItemSelected; repeat
     * choices are applied only when a playlist exists. Share prefers the service's now-playing
     * text, then the playlist's current item, then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId) {
        case R.id.shuffle_mode_off:
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.shuffle_mode_on:
            shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(shuffleMode, null);
            break;

        case R.id.goto_current_track:
            Toast.makeText(Audio187329.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        case R.id.repeat_mode_off:
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;

        case R.id.share:
            String url = "";
            Intent shareIntent;
            
            if (audioService != null && audioService.isPrepared()) {
                String title = audioService.getNowPlayingText();
                // The "no track" text is not shared as a title.
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    url = getString(R.string.listening_to, title);
                }
                AudioItem current = audioService.getCurrentItem();
                if (current != null && current.isRemote()) {
                    if (url.length() > 0) {
                        url += " ";
                    }
                    url += current.uri;
                }
            } else {
                Playlist p = playlist;

                if (p != null && p.getCurrentIndex() != -1) {
                    url = buildShareText(p.getCurrentItem());
                }
            }
            // With nothing to share, the text names the app instead.
            if (url.length() == 0) {
                url = getString(R.string.listening_to, AppInfo.getAppName(Audio187329.this, appNameRes));
            }
            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);
            startActivity(shareIntent);
            handled = true;
            break;

        case R.id.refresh:
            // The scroll position is saved before expanding, so the rebuilt list returns to the
            // same row.
            savePlaybackState();
            
            expandPlaylist();

            getAnalyticsEventName();
            getActivityTitleForAnalytics();

            handled = true;
            break;

        case R.id.stop:
            Intent intent;

            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(),  null,  Audio187329.this,  audioService.getClass());
                startService(intent);
            }

            handled = true;
            break;
            
        default:
            break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        RecyclerView        recyclerView;

        // The item id is the row index and the group id the action, as set up in
        // onCreateItemContextMenu.
        final int index = item.getItemId();
        final Playlist playlist = this.playlist;

        // The item id is -1 for items not built by onCreateItemContextMenu, which go to super.
        if (index != -1) {
            switch (item.getGroupId()) {
            case context_menu_track_info:
                if (playlist != null) {
                    AudioItem    selection;

                    selection = playlist.getItem(index);
                    if (selection != null) {
                        // Showing the dialog runs onPrepareDialog, which starts the lookup for
                        // pendingItem.
                        pendingItem = selection;
                        showDialog(dialog_getting_info);
                    }
                }
                break;

            case context_menu_cache_and_play:
                if (playlist != null) {
                    final AudioItem selection;
                    
                    selection = playlist.getItem(index);
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        PendingIntent playPendingIntent;
                        int requestCode;

                        // Each PendingIntent gets a fresh request code from RequestCodes;
                        // PendingIntents that differ only in extras would otherwise match and keep
                        // the first one's extras.
                        requestCode = RequestCodes.next();

                        String trackTitle = selection.title;
                        Intent playIntent;

                        // start playing intent
                        playIntent = new Intent(AUDIO_PLAY_ACTION, null, this, AudioService.class);
                        playIntent.putExtra(TRACK_INDEX_EXTRA, index);
                        playIntent.putExtra(PLAYER_TYPE_EXTRA, 0);
                        if (playlist != null) {
                            playIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
                        }
                        playIntent.putExtra(ACTION_PREFIX_EXTRA, Audio187329_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playIntent.putExtra(TITLE_EXTRA, trackTitle);
                        }
                        Intent loadIntent = Audio187329_PlaylistManager.createLoadIntent(this, "Audio187329_playlist.json");
                        // The play request also carries a PendingIntent for the manager's load of
                        // this screen's saved playlist file, under its own request code.
                        playIntent.putExtra(PLAYLIST_LOAD_INTENT_EXTRA, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // A bound cache service is called directly; otherwise the service is
                            // started with the download action, the uri and the play PendingIntent
                            // in extras.
                            if (audioCacheService != null) {
                                // and download with cache service
                                audioCacheService.downloadAudio(selection.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(CACHE_URI_EXTRA, selection.uri);
                                intent.putExtra(CACHE_AUTOPLAY_EXTRA, true);
                                intent.putExtra(CACHE_AUTOPLAY_INTENT_EXTRA, playPendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio187329.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case context_menu_cache:
                if (playlist != null) {
                    final AudioItem selection;
                    
                    selection = playlist.getItem(index);
                    if (selection != null && selection.isDownloadable() && !selection.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // Without a bound service the download is requested by intent with
                            // autoplay off.
                            audioCacheService.queueDownload(selection.uri);
                        } else {
                            Intent intent = new Intent(CACHE_DOWNLOAD_ACTION, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(CACHE_URI_EXTRA, selection.uri);
                            intent.putExtra(CACHE_AUTOPLAY_EXTRA, false);
                            startService(intent);
                        }
                    }
                }
                break;

            case context_menu_uncache:
                // Uncaching needs the bound service; without it nothing happens.
                if (playlist != null && audioCacheService != null) {
                    final AudioItem selection;
                    
                    selection = playlist.getItem(index);
                    if (selection != null) {
                        audioCacheService.cancelDownload(selection.uri);
                    }
                }
                break;

            case context_menu_play:
            case context_menu_select:
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case context_menu_pause:
                // Pause and stop act only on the row the service is currently playing from this
                // playlist.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),  null,  Audio187329.this,  audioService.getClass());
                    startService(intent);
                }
                break;

            case context_menu_stop:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),  null,  Audio187329.this,  audioService.getClass());
                    startService(intent);
                }
                break;

            case context_menu_reset:
                if (audioService != null && playlist != null) {
                    boolean      processed;

					recyclerView = Audio187329.this.recyclerView;
                    processed = false;
                    // For the row being played the service seeks to 0 and the saved progress is
                    // cleared; any other row only has its saved progress cleared, which needs the
                    // cache service. The list is redrawn when either happened.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(index), 0);
                        }
                        processed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                        processed = true;
                    }
                    if (processed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case context_menu_delete:
                if (playlist != null) {
                    final AudioItem selection;
                    
                    selection = playlist.getItem(index);
                    if (selection != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(selection.uri);
                        } else {
                            Intent intent = new Intent(CACHE_DELETE_ACTION, null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(CACHE_URI_EXTRA, selection.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Setting a sound has three steps: write-settings access, then storage permission,
            // then setAsSound. Each step stores the pending request so the next can continue.
            case context_menu_ringtone:
                if (ringtoneAllowed) {
                    if (canWriteSystemSettings()) {
                        requestSetSoundPermission(requestFileSavePermission, index);
                    } else {
                        requestWriteSettingsPermission(requestFileSavePermission, index);
                    }
                }
                break;

            case context_menu_notification_sound:
                if (notificationAllowed) {
                    if (canWriteSystemSettings()) {
                        requestSetSoundPermission(requestNotificationSavePermission, index);
                    } else {
                        requestWriteSettingsPermission(requestNotificationSavePermission, index);
                    }
                }
                break;

            case context_menu_alarm_sound:
                if (alarmAllowed) {
                    if (canWriteSystemSettings()) {
                        requestSetSoundPermission(requestAlarmSavePermission, index);
                    } else {
                        requestWriteSettingsPermission(requestAlarmSavePermission, index);
                    }
                }
                break;

            case context_menu_share:
                if (shareAllowed) {
                    if (playlist != null) {
                        AudioItem selection = null;
                        
                        selection = playlist.getItem(index);
                        if (selection != null) {
                            String url = "";
                      
                            url = buildShareText(selection);
                            if (url.length() == 0) {
                                url = getString(R.string.listening_to, AppInfo.getAppName(Audio187329.this, appNameRes));
                            }
                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, url);
                            startActivity(intent);
                        } else {
                            Toast.makeText(Audio187329.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Audio187329.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * On return from the settings page, a granted write access moves on to the storage permission
     * step if a request is still pending; otherwise the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case requestWriteSettingsPermission: // the user is coming back from the settings
            if (canWriteSystemSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    requestSetSoundPermission(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;

        default:
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * The request code selects the sound type and the stored row is used; a denied or empty result
     * sets nothing. The pending request is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permission[], int[] grantResults) {
        int type;

        switch (requestCode) {
        case requestFileSavePermission:
            if (grantResults.length > 0 
             && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                type = RingtoneManager.TYPE_RINGTONE;
                setAsSound(pendingTrackIndex, type);
            }
            break;

        case requestNotificationSavePermission:
            if (grantResults.length > 0 
             && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                type = RingtoneManager.TYPE_NOTIFICATION;
                setAsSound(pendingTrackIndex, type);
            }
            break;

        case requestAlarmSavePermission:
            if (grantResults.length > 0 
             && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                type = RingtoneManager.TYPE_ALARM;
                setAsSound(pendingTrackIndex, type);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permission, grantResults);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When coming back to an expandable playlist, the manager's stored status decides: EXPANDED
     * expands again and SAVED reloads with a day's maximum age; other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // Verify playlist contents and expand if necessary
        if (playlistExpandable) {
            AdManager.reset();

            PlaylistStatus status = Audio187329_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    private void showPermissionDialog(final String message, DialogInterface.OnClickListener clickListener, 
                                 DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by the button code.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * The track-info layout is inflated here and kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState; closing it clears showingTrackInfo. Cancelling the progress dialog
     * cancels the running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog progressDialog;

        switch(id) {
        case dialog_track_info:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

            return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();

        case dialog_getting_info:
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);

            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    // The dialog is removed here only when a lookup was running.
                    if (metadataTask != null) {
                        metadataTask.cancel(true);
                        metadataTask = null;
                        pendingItem = null;
                        removeDialog(dialog_getting_info);
                    }
                }
            });
            return progressDialog;

        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels any running lookup so it does not call back into a destroyed activity, and drops
        // the service reference.
        MetadataTask task = metadataTask;

        if (task != null) {
            task.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the scroll row and player state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance) {
        super.onRestoreInstanceState(savedInstance);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while a configuration change retains this instance; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones onCreate reads, such as "LastBad7Html".
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View    v;

            v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                // The scroll offset is read from the live dialog view, since trackInfoScrollY is
                // otherwise only set when a dialog opens.
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player with the START action unless a bind is already done or requested, binds the
     * cache service, and registers the three receivers with LocalBroadcastManager, which delivers
     * only broadcasts sent within this process. The controls are refreshed at once and again on
     * connection.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            Intent intent;

            serviceStarting = true;

            // Bind audio service
            intent = new Intent(AUDIO_START_ACTION, null,  Audio187329.this,  AudioService.class);
            intent.putExtra(PLAYER_TYPE_EXTRA, 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // bindService returns true when the bind was requested, which also keeps onStart from
            // binding twice.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(AUDIO_STATE_CHANGED_ACTION);

            filter.addAction(AUDIO_NOW_PLAYING_TEXT_CHANGED_ACTION);
            filter.addAction(AUDIO_POSITION_CHANGED_ACTION);
            filter.addAction(AUDIO_TRACK_CHANGED_ACTION);
            filter.addAction(AUDIO_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(SET_RINGTONE_STATUS_ACTION);
            filter.addAction(SET_RINGTONE_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(PLAYLIST_LOADED_ACTION);
            filter.addAction(PLAYLIST_NOT_LOADED_ACTION);
            filter.addAction(PLAYLIST_SAVED_ACTION);
            filter.addAction(PLAYLIST_EXPANDED_ACTION);
            filter.addAction(PLAYLIST_ERROR_ACTION);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the service connects this shows the "no track" state.
        refreshPlaybackControls();
    }

    /**
     * Saves the playlist unless the manager is already saving, cancels the sync task, unbinds both
     * services, unregisters the receivers, stops the blink and spinner, and drops cached views so
     * they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio187329_PlaylistManager.isSaving(this)) {
            savePlaylist();
	    }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still in progress is also unbound, since bindService was already called for it.
        if (serviceBound || serviceStarting) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        if (currentTimeView != null) {
            stopBlinking();
        }
        else if (blinker != null) {
            blinker.stop();
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();

    }

}
