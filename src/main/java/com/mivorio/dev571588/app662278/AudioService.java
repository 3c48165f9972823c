package com.mivorio.dev571588.app662278;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the playlists. A screen binds it, hands it its playlist with setPlaylist and starts it with
 * the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; the service reports through local broadcasts and
 * stays in the foreground while it plays. The playlist managers hand it each playlist they load or
 * expand through the static hooks, on their worker threads, whether the service is running or not.
 * The screens' background tasks read the playlist, the current item and the state from other
 * threads, so those fields are volatile.
 */
public class AudioService extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION_PREFIX = "com.mivorio.dev571588.app662278.audio.action.";
    private static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    private static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    private static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    private static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
    private static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";

    private static final String EXTRA_PREFIX = "com.mivorio.dev571588.app662278.extra.";
    private static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = EXTRA_PREFIX + "PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    private static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev571588.app662278.broadcast.";
    private static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    // What a playlist manager broadcasts after a load, under its own prefix.
    private static final String MANAGER_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private static final String MANAGER_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private static final String MANAGER_ERROR = "broadcast.ERROR";
    private static final String MANAGER_STATUS_EXTRA = "com.mivorio.dev571588.app662278.PlaylistManager.extra.STATUS";

    /** The cache file the screens keep their offline copies in. */
    static final String CACHE_FILE_NAME = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";

    /** The playlist a manager last loaded from its saved file. */
    static volatile Playlist loadedPlaylist;

    /**
     * Where the next prepared track starts, in ms. The screens set it to 0 at every hand-over, so
     * tracks start from the beginning.
     */
    public int startPosition;

    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private volatile Playlist playlist;
    private volatile AudioItem currentItem;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile boolean streaming;
    private boolean prepared;
    private boolean autoResume;
    /** Whether the current track was already started once more after failing. */
    private boolean resumeTried;
    private String nowPlayingText = "";
    private int playerType;
    /** Waits for the playlist that a cache-and-play request had loaded; null when none is loading. */
    private PlaylistLoadReceiver playlistLoadReceiver;

    static synchronized void onPlaylistLoaded(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Gets the playlist that was expanded, not the result: a loaded copy of that list is then out
     * of date.
     */
    static synchronized void onPlaylistExpanded(Playlist playlist) {
        if (playlist != null && playlist.isSameAs(loadedPlaylist)) {
            loadedPlaylist = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The channel must exist on Android O and later before the notification can be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;

        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, 0);
                String id = intent.getStringExtra(EXTRA_PLAYLIST_ID);
                Playlist list = playlist, loaded = loadedPlaylist;

                // A cache-and-play request names its playlist, which this service may not hold.
                if (id == null || (list != null && id.equals(list.id))) {
                    play(index);
                } else if (loaded != null && id.equals(loaded.id)) {
                    setPlaylist(loaded);
                    play(index);
                } else {
                    loadAndPlay(intent, id, index);
                }
            } else if (ACTION_PAUSE.equals(action)) {
                if (state == PlaybackState.Playing) {
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                Playlist list = playlist;
                if (list != null && list.next(Playlist.AdvanceReason.MANUAL)) {
                    startTrack(list, list.getCurrentIndex());
                }
            } else if (ACTION_PREVIOUS.equals(action)) {
                Playlist list = playlist;
                if (list != null && list.previous()) {
                    startTrack(list, list.getCurrentIndex());
                }
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (state != PlaybackState.Stopped || playlistLoadReceiver != null) {
            stop();
        }
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    /** The list being played, or null. */
    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the list the next PLAY refers to. A track already playing goes on; the screens move the
     * new list's current index to it first.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** The track being played, paused or last played, or null. */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether a track is prepared, so its position and duration are known. */
    public boolean isPrepared() {
        return prepared;
    }

    /** Whether the current track comes from its URL rather than an asset or a cached copy. */
    public boolean isStreaming() {
        return streaming;
    }

    /** The current track's title, or "" when there is none. */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** In ms, or -1 when no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms, or -1 when no track is prepared or the track is a live stream, which has no end. */
    public int getDuration() {
        AudioItem item = currentItem;
        return prepared && !item.type.isLiveStream() ? player.getDuration() : -1;
    }

    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            Intent broadcast = new Intent(BROADCAST_POSITION_CHANGED);
            broadcast.putExtra(EXTRA_SEEK_POSITION, millis);
            broadcast(broadcast);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return list != null ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    /** Sets the mode on the list being played, which is where the service reads it. */
    public void setRepeatMode(Playlist.RepeatMode mode) {
        Playlist list = playlist;
        if (list != null) {
            list.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist list = playlist;
        return list != null ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** With auto-resume on, a track that fails while playing is started once more on its own. */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Plays the list's track at index. The play button sends -1 when its list has no current track,
     * which plays the first. The track that is paused resumes instead of starting again.
     */
    private void play(int index) {
        Playlist list = playlist;
        if (list == null) {
            return;
        }
        if (index < 0) {
            index = 0;
        }
        AudioItem item = list.getItem(index);
        if (item == null) {
            return;
        }
        if (state == PlaybackState.Paused && item.matches(currentItem)) {
            list.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
        } else {
            startTrack(list, index);
        }
    }

    /**
     * Prepares the list's track at index from its bundled asset, its cached copy or its URL; it
     * starts playing once prepared.
     */
    private void startTrack(Playlist list, int index) {
        AudioItem item = list.getItem(index);

        releasePlayer();
        list.setCurrentIndex(index);
        if (item != currentItem) {
            resumeTried = false;
        }
        currentItem = item;
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        setState(PlaybackState.Preparing);

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                String folder = list.folder;
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
                streaming = false;
            } else {
                AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE_NAME);
                streaming = cache == null || !cache.isCached(item.uri);
                player.setDataSource(streaming ? item.uri : cache.getFilePath(item.uri));
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(getString(R.string.unable_to_play, nowPlayingText));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /** Moves on as the list's repeat mode says, in the list's order, which is shuffled or not. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        resumeTried = false;
        Playlist list = playlist;
        if (list != null && list.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            startTrack(list, list.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Playlist list = playlist;
        if (autoResume && !resumeTried && list != null && list.isValidIndex(list.getCurrentIndex())) {
            resumeTried = true;
            startTrack(list, list.getCurrentIndex());
        } else {
            fail(getString(R.string.unable_to_play, nowPlayingText));
        }
        return true;
    }

    private void stop() {
        cancelPlaylistLoad();
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    /** Stops, then shows the message in the screens' title line. */
    private void fail(String message) {
        stop();
        Intent broadcast = new Intent(BROADCAST_ERROR);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcast(broadcast);
    }

    private void releasePlayer() {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Playlist list = playlist;
        if (list != null) {
            list.playerState = newState;
        }
        Intent broadcast = new Intent(BROADCAST_STATE_CHANGED);
        broadcast.putExtra(EXTRA_STATE, newState.name());
        broadcast.putExtra(EXTRA_PLAYER_TYPE, playerType);
        broadcast(broadcast);

        // In the foreground while a track is on, so the service outlives the screens' unbinding.
        // A paused track's notification stays, to get back to its screen.
        if (newState == PlaybackState.Preparing || newState == PlaybackState.Playing) {
            startForeground(R.id.audio_playback_notification, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent broadcast = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        broadcast.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcast(broadcast);
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    /** Shows the track; a tap reopens the screen that owns the list, whose class name is its id. */
    private Notification buildNotification() {
        Intent intent = new Intent();
        Playlist list = playlist;
        if (list != null) {
            intent.setClassName(this, list.id);
        }
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    /**
     * Has the playlist manager load the request's playlist from its saved file, showing the
     * request's title meanwhile, and plays the track once the manager reports the list loaded.
     */
    private void loadAndPlay(Intent intent, String id, int index) {
        PendingIntent load = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        String title = intent.getStringExtra(EXTRA_TITLE);

        if (load == null || prefix == null) {
            return;
        }
        cancelPlaylistLoad();
        if (title != null) {
            setNowPlayingText(title);
        }
        IntentFilter filter = new IntentFilter(prefix + MANAGER_PLAYLIST_LOADED);
        filter.addAction(prefix + MANAGER_PLAYLIST_NOT_LOADED);
        filter.addAction(prefix + MANAGER_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        playlistLoadReceiver = new PlaylistLoadReceiver(id, index);
        broadcastManager.registerReceiver(playlistLoadReceiver, filter);
        try {
            load.send();
        } catch (PendingIntent.CanceledException e) {
            fail(getString(R.string.unable_to_load_playlist));
        }
    }

    private void cancelPlaylistLoad() {
        if (playlistLoadReceiver != null) {
            broadcastManager.unregisterReceiver(playlistLoadReceiver);
            playlistLoadReceiver = null;
        }
    }

    private class PlaylistLoadReceiver extends BroadcastReceiver {
        private final String id;
        private final int index;

        PlaylistLoadReceiver(String id, int index) {
            this.id = id;
            this.index = index;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.endsWith(MANAGER_PLAYLIST_LOADED)) {
                // The manager handed the list to onPlaylistLoaded before broadcasting.
                Playlist loaded = loadedPlaylist;
                cancelPlaylistLoad();
                if (loaded != null && id.equals(loaded.id)) {
                    setPlaylist(loaded);
                    play(index);
                } else {
                    fail(getString(R.string.unable_to_load_playlist));
                }
            } else if (action.endsWith(MANAGER_PLAYLIST_NOT_LOADED)) {
                fail(getString(R.string.unable_to_load_playlist));
            } else {
                // The manager's other errors, such as a failed save, are not about this load.
                String status = intent.getStringExtra(MANAGER_STATUS_EXTRA);
                if (PlaylistStatus.ERROR_LOADING.name().equals(status) || PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                    fail(getString(R.string.unable_to_load_playlist));
                }
            }
        }
    }
}
