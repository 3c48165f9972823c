package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio187360 opened from the home screen with its services hosted; then its start from the
 * notification, its own track-info callbacks and its cache pass. Lookups run at once, as if their
 * thread were free.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187360Test {
    private AudioServer server;
    private ServiceHost host;
    private ActivityController<Audio187360> controller;
    private Audio187360 screen;

    @Before
    public void openFromHome() throws Exception {
        server = new AudioServer(new File("src/main/assets"), 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        host = new ServiceHost().bindable(ServiceHost.screenBindings());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(8);
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(Audio187360.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio187360.class, intent);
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
        boolean started = screen.trackInfoTask != null;
        host.run();
        return started;
    }

    @Test
    public void autoplaysOnAFreshLaunchThenATappedTrackPlays() throws Exception {
        assertEquals("Bundled track", text(R.id.track_title));
        rows().getLayoutManager().findViewByPosition(1).performClick();
        host.run();
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void theNotificationReopensTheScreenWithoutRestartingThePlayer() throws Exception {
        rows().getLayoutManager().findViewByPosition(1).performClick();
        host.run();
        AudioService player = host.service(AudioService.class);
        Intent reopen = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        controller.pause().stop().destroy();
        host.run();
        assertEquals(Audio187360.class.getName(), reopen.getComponent().getClassName());
        screen = Robolectric.buildActivity(Audio187360.class, reopen).setup().get();
        host.run();
        assertEquals("Remote track", player.getCurrentItem().title);
        assertEquals("Remote track", text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsTagsOrStatusFallsBackWhenALookupFailsAndOutlivesRotation() throws Exception {
        track(0).uri = "missing.wav";
        trackInfo(0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        AudioItem stream = track(2);
        // The shipped playlist names the server's usual port; this one listens on a free port
        stream.uri = server.url("/stream/Audio187360/track1.wav");
        assertTrue(trackInfo(2));
        assertTrue(screen.trackInfoShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));
        server.stop();
        assertTrue(trackInfo(2));
        assertEquals(Arrays.asList("Live stream", "", stream.uri),
                Arrays.asList(screen.trackInfoTitle, screen.trackInfoShoutcast, screen.lastBadHtmlUrl));
        // An address whose status page failed is not fetched again
        screen.trackInfoTitle = null;
        assertFalse(trackInfo(2));
        assertEquals("Live stream", screen.trackInfoTitle);

        ShadowMediaMetadataRetriever.addMetadata(track(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        assertTrue(trackInfo(1));
        // A finished lookup is not saved as one to take up again after rotation
        screen = controller.recreate().get();
        host.run();
        assertNull(screen.trackItem);
        assertTrue(screen.showingTrackInfo);
        assertEquals(Arrays.asList("Remote track", "Artist"), Arrays.asList(screen.trackInfoTitle, screen.trackInfoArtist));
    }

    @Test
    public void eachCacheConnectionMarksAStreamedTrackStreaming() throws Exception {
        rows().getLayoutManager().findViewByPosition(1).performClick();
        host.run();
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();
        assertEquals(CacheItem.CacheState.STREAMING,
                host.service(AudioCacheService.class).getCacheItem(track(1).uri).state);
    }
}
