package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import localserver.AudioServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio187357 opened from the home screen with its services hosted; then its own track-info
 * callbacks and its cache pass. Lookups run at once, as if their thread were free.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187357Test {
    private AudioServer server;
    private ServiceHost host;
    private ActivityController<Audio187357> controller;
    private Audio187357 screen;

    @Before
    public void openFromHome() throws Exception {
        server = new AudioServer(new File("src/main/assets"), 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new ServiceHost().bindable(ServiceHost.screenBindings());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(7);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio187357.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio187357.class, intent);
        screen = controller.setup().visible().get();
        host.run();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private RecyclerView rows() {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private AudioItem track(int position) {
        return ((PlaylistAdapter) rows().getAdapter()).getItem(position);
    }

    /** Picks "track info" in a row's context menu; tells whether a lookup was started. */
    private boolean trackInfo(int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(6);
        screen.onContextItemSelected(item);
        boolean started = screen.loadTask != null;
        host.run();
        return started;
    }

    @Test
    public void autoplaysThenATappedTrackPlaysAndPausedTimeBlinks() throws Exception {
        assertEquals("Bundled track", text(R.id.track_title));
        rows().getLayoutManager().findViewByPosition(1).performClick();
        host.run();
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void trackInfoShowsTagsOrStatusAndFallsBackWhenALookupFails() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(track(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        assertTrue(trackInfo(1));
        assertEquals("Artist", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        assertNull(screen.pendingItem);

        AudioItem stream = track(2);
        // The shipped playlist names the server's usual port; this one listens on a free port
        stream.uri = server.url("/stream/Audio187357/track1.wav");
        assertTrue(trackInfo(2));
        assertTrue(screen.trackInfoShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));
        server.stop();
        assertTrue(trackInfo(2));
        assertEquals(Arrays.asList("Live stream", "", stream.uri),
                Arrays.asList(screen.trackInfoTitle, screen.trackInfoShoutcast, screen.lastBadHtml));
        // An address whose status page failed is not fetched again
        screen.trackInfoTitle = null;
        assertFalse(trackInfo(2));
        assertEquals("Live stream", screen.trackInfoTitle);

        track(0).uri = "missing.wav";
        trackInfo(0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachCacheConnectionMarksThePlayingTrack() throws Exception {
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();
        assertEquals(CacheItem.CacheState.PLAYING,
                host.service(AudioCacheService.class).getCacheItem(track(0).uri).state);
    }
}
