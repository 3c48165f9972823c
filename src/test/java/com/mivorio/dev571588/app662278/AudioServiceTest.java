/*
 * Drives AudioService through a Robolectric ServiceController. setUp binds it, takes the service
 * object from the binder's serviceRef and hands it a playlist built from resource arrays.
 * ShadowMediaPlayer is given a provider that records each data source it is asked about and
 * reports each track as 1000 ms long with no preparation delay, so idling the looper for one
 * second reaches a track's end. One local receiver puts the broadcasts from the service and from
 * SetRingtoneService into a shared list. The helpers states() and broadcast() read that list, and
 * only states() empties it.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Drives AudioService as a screen does: bound with the START intent, handed the screen's playlist,
 * then started with the playback actions; every track lasts one second on ShadowMediaPlayer. Also
 * runs SetRingtoneService on the intent a screen sends.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix that every action, extra and broadcast name below is built on.
     */
    private static final String P = "com.mivorio.dev571588.app662278.";

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    private int startId;
    /**
     * Every data source ShadowMediaPlayer is asked about, in order; the last entry is the file or
     * URL most recently opened.
     */
    private final List<DataSource> sources = new ArrayList<>();
    /**
     * Broadcasts received since it was last cleared; broadcast() searches it without clearing, so
     * an older match stays visible until states() or an explicit clear() runs.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Registered in setUp and unregistered in tearDown, so it only records during its own test.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Records each queried source and reports a 1000 ms duration with zero preparation delay
        // for every track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        IntentFilter filter = new IntentFilter();
        // Five of the service's broadcast actions plus the two ringtone results; a broadcast whose
        // action is not added here never reaches the recorder.
        for (String action : "STATE_CHANGED POSITION_CHANGED NOW_PLAYING_TEXT_CHANGED TRACK_CHANGED ERROR".split(" ")) {
            filter.addAction(P + "broadcast." + action);
        }
        filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
        filter.addAction(P + "SetRingtoneService.ERROR");
        // A filter matches only if it holds every category the intent carries, so this lets
        // broadcasts sent with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        // The field is static, so it is reset before each test rather than left from an earlier
        // one.
        AudioService.loadedPlaylist = null;

        // The START intent with player type 0, as a screen binds with it.
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class).putExtra(P + "extra.PLAYER_TYPE", 0);
        controller = Robolectric.buildService(AudioService.class, start).create().bind();
        // onBind is called again directly only to reach the binder, whose serviceRef gives the
        // instance the tests call.
        service = (AudioService) ((ServiceBinder) controller.get().onBind(start)).serviceRef.get();
        // Three tracks; the tests treat index 0 as a bundled asset, 1 as a remote URL and 2 as a
        // live stream.
        playlist = new Playlist.PlaylistExpander(P + "Audio187329", "Audio187329/playlist_662278_571588_187329")
                .fromResources(app, R.array.Audio187329_track_files, R.array.Audio187329_track_titles,
                        R.array.Audio187329_track_descriptions, R.array.Audio187329_track_types).build();
        service.setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Replaces any registered cache map with null, so the cached copy set up by one test does
        // not carry over into the next.
        AudioCacheService.registerCacheMap(AudioService.CACHE_FILE_NAME, null);
    }

    /**
     * Delivers an action with the track index extra and a new start id, then runs due looper tasks
     * so the state changes and broadcasts have happened before the caller checks them.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, service.getClass()).putExtra(P + "extra.TRACK_INDEX", index);
        controller.withIntent(intent).startCommand(0, ++startId);
        idle(0);
    }

    private void idle(long millis) {
        // Advances the paused main looper by millis and runs everything that falls due; idle(0)
        // runs only what is already queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The states broadcast since the last call. */
    private List<String> states() {
        // Keeps the order sent, skips other actions, and then empties the list, non-state
        // broadcasts included.
        List<String> states = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + "broadcast.STATE_CHANGED")) {
                states.add(intent.getStringExtra(P + "extra.STATE"));
            }
        }
        broadcasts.clear();
        return states;
    }

    /**
     * First recorded broadcast whose action is P plus the given suffix, or null; the list is left
     * as it was.
     */
    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(P + action)) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void playsAnAssetThenNextPreviousPauseResumeSeekAndStop() {
        // Playing the asset sends the now-playing text and a track change, and goes from Preparing
        // to Playing.
        send(service.getPlayAction(), 0);
        assertEquals("Bundled track", broadcast("broadcast.NOW_PLAYING_TEXT_CHANGED").getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
        assertNotNull(broadcast("broadcast.TRACK_CHANGED"));
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals("Bundled track", service.getNowPlayingText());
        assertTrue(service.isPrepared() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playerState);
        // the foreground notification reopens the screen that owns the list
        Intent reopen = shadowOf(shadowOf(controller.get()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(P + "Audio187329", reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        // Next moves to index 1, the remote track; the last queried source is its URI, so it
        // streams.
        send(service.getNextAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(1, playlist.getCurrentIndex());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertTrue(service.isStreaming());
        assertEquals(DataSource.toDataSource(playlist.getItem(1).uri), sources.get(sources.size() - 1));

        // The three states come from both previous and pause, since nothing read the list in
        // between.
        send(service.getPreviousAction(), 0);
        send(service.getPauseAction(), 0);
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused"), states());
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPaused());

        // Play while paused resumes with only Playing and no new Preparing.
        send(service.getPlayAction(), 0);
        assertEquals(Arrays.asList("Playing"), states());
        // seekTo is called directly, so the looper must idle before POSITION_CHANGED with 500
        // arrives.
        service.seekTo(500);
        idle(0);
        assertEquals(500, broadcast("broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", 0));
        assertEquals(500, service.getCurrentPosition());

        // After stop the service is unprepared, reports position -1 and has left the foreground.
        send(service.getStopAction(), 0);
        assertEquals(Arrays.asList("Stopped"), states());
        assertTrue(service.isStopped() && !service.isPrepared());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
    }

    @Test
    public void playsACachedCopyInsteadOfTheUrlAndALiveStreamWithNoDuration() {
        String url = playlist.getItem(1).uri;
        // Track 1's URL is mapped to a local path and marked downloaded; registering this map
        // under the service's cache file name makes playing index 1 open that path.
        AudioCacheMap cache = new AudioCacheMap(null);
        cache.setFilePath(url, "/sdcard/track1.wav");
        cache.setDownloaded(url, true);
        AudioCacheService.registerCacheMap(AudioService.CACHE_FILE_NAME, cache);

        send(service.getPlayAction(), 1);
        assertEquals(DataSource.toDataSource("/sdcard/track1.wav"), sources.get(sources.size() - 1));
        assertFalse(service.isStreaming());

        // Even though the shadow reports 1000 ms for it, the live stream plays as a stream and its
        // duration reads -1.
        send(service.getPlayAction(), 2);
        assertTrue(service.isPlaying() && service.isStreaming());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void followsRepeatAndShuffleAtATracksEnd() {
        // Set on the playlist itself before playing, so the track's end already follows it.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        send(service.getPlayAction(), 0);
        // Drops the states of starting track 0, so only what the track's end produces is checked.
        states();
        // Track 0 ends after one second and, under ONE_TRACK, is prepared and played again at
        // index 0.
        idle(1000);
        assertEquals(Arrays.asList("Preparing", "Playing"), states());
        assertEquals(0, playlist.getCurrentIndex());

        // at the last track, repeating all tracks goes back to the first; otherwise it stops
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 2);
        idle(1000);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // From index 0, two Next actions reach the last track; under OFF its end gives only
        // Stopped and leaves the index at 2.
        send(service.getNextAction(), 0);
        send(service.getNextAction(), 0);
        states();
        idle(1000);
        assertEquals(Arrays.asList("Stopped"), states());
        assertEquals(2, playlist.getCurrentIndex());

        // a screen shuffles the service's list; the next track is the next one in that order
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 0);
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.getPlaylist().shuffle();
        // Expected track is taken after shuffling and before the end: the one after the current
        // index, wrapping over three tracks, so index 2 expects index 0.
        AudioItem next = playlist.getItem((playlist.getCurrentIndex() + 1) % 3);
        idle(1000);
        assertSame(next, service.getCurrentItem());
    }

    @Test
    public void aTrackThatFailsToPrepareOrWhilePlayingIsReportedAsAnError() {
        // Opening track 1 now throws, so it never reaches Playing; the error message carries the
        // track's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(1).uri), new IOException("refused"));
        send(service.getPlayAction(), 1);
        assertEquals("Unable to play Remote track", broadcast("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Stopped"), states());
        assertTrue(service.isStopped());

        // Track 2 prepares, then the shadow raises MEDIA_ERROR_UNKNOWN 500 ms into playback, so
        // Playing comes before Stopped.
        ShadowMediaPlayer.MediaInfo dropped = new ShadowMediaPlayer.MediaInfo(1000, 0);
        dropped.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(playlist.getItem(2).uri), dropped);
        send(service.getPlayAction(), 2);
        idle(1000);
        assertEquals("Unable to play Live stream", broadcast("broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(Arrays.asList("Preparing", "Playing", "Stopped"), states());
    }

    @Test
    public void cacheAndPlayLoadsTheSavedPlaylistFirst() throws Exception {
        // Saves the list to the file the load intent names, then clears the service's list so
        // playback must wait for the manager.
        new Playlist.PlaylistLoader(playlist).save(app, "Audio187329_playlist.json");
        service.setPlaylist(null);
        // the request a screen hands to AudioCacheService
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(P + "extra.TRACK_INDEX", 1).putExtra(P + "extra.PLAYER_TYPE", 0)
                .putExtra(P + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio187329_PlaylistManager.getActionPrefix())
                .putExtra(P + "extra.TITLE", "Remote track")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio187329_PlaylistManager.createLoadIntent(app, "Audio187329_playlist.json"), 0));
        // With no list yet, the service stays stopped, and the next started service is the load
        // intent from the PendingIntent extra.
        controller.withIntent(play).startCommand(0, ++startId);
        assertTrue(service.isStopped());

        Intent load = shadowOf(app).getNextStartedService();
        // Once the manager has handled the load on this thread and the looper idles, the service
        // plays the static loadedPlaylist at index 1.
        Robolectric.buildService(Audio187329_PlaylistManager.class, load).create().get().onHandleIntent(load);
        idle(0);
        assertTrue(service.isPlaying());
        assertSame(AudioService.loadedPlaylist, service.getPlaylist());
        assertEquals(1, service.getPlaylist().getCurrentIndex());
    }

    /**
     * Runs SetRingtoneService on this thread with the item, the playlist's folder and a
     * RingtoneManager type, then idles so its result broadcast is recorded.
     */
    private void setSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", playlist.folder)
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", type);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        idle(0);
    }

    @Test
    public void setsAnAssetTrackAsAlarmSoundAndReportsAMissingOne() throws IOException {
        setSound(playlist.getItem(0), RingtoneManager.TYPE_ALARM);
        assertNotNull(broadcast("SetRingtoneService.RINGTONE_SET"));
        // the alarm sound is a copy of the asset
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = app.getContentResolver().openInputStream(alarm)) {
            assertEquals(1644, copy.readAllBytes().length);
        }

        // Cleared so only this second attempt's broadcasts are searched.
        broadcasts.clear();
        // An asset item with no such file: ERROR is sent and no notification sound is set.
        setSound(new AudioItem("missing.wav", "Missing", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        assertNotNull(broadcast("SetRingtoneService.ERROR"));
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void timeLabelsAndBlinking() {
        // format takes milliseconds and drops the part below a second: 65999 ms is 65 s, shown as
        // 1:05; from an hour on, an hours field is added, so 3723000 ms gives 1:02:03.
        assertEquals("0:00", TimeFormatter.format(0));
        assertEquals("1:05", TimeFormatter.format(65999));
        assertEquals("1:02:03", TimeFormatter.format(3723000));

        // A one-element array, so the lambda can count its runs.
        int[] runs = new int[1];
        Blinker blinker = new Blinker(() -> runs[0]++);
        // The count is checked after two start calls and one second of looper time; after stop, a
        // further second must add no runs.
        blinker.start();
        blinker.start();
        idle(1000);
        assertEquals(2, runs[0]);
        blinker.stop();
        idle(1000);
        assertEquals(2, runs[0]);
    }
}
