/*
 * Robolectric tests that drive the Audio187360 screen through ScreenTestBase helpers and read its
 * public fields afterwards. Setup starts a local AudioServer on a free port, runs AsyncTask bodies
 * inline and opens the screen with a lambda that reads trackInfoTask. Beyond the playback and
 * cache checks, tests rebuild the screen from the player's notification intent and recreate it
 * after a lookup, checking that the hosted AudioService and the screen's fields carry over.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio187360 opened from the home screen with its services hosted; then its start from the
 * notification, its own track-info callbacks and its cache pass. Lookups run at once, as if their
 * thread were free.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187360Test extends ScreenTestBase<Audio187360> {
    @Before
    public void openFromHome() throws Exception {
        server = startServer(0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open(Audio187360.class, R.string.Audio187360_activity_title, s -> s.trackInfoTask);
    }

    @Test
    public void autoplaysOnAFreshLaunchThenATappedTrackPlays() throws Exception {
        assertEquals("Bundled track", text(R.id.track_title));
        tapTheRemoteTrackThenPause();
    }

    @Test
    public void theNotificationReopensTheScreenWithoutRestartingThePlayer() throws Exception {
        row(1).performClick();
        host.run();
        AudioService player = host.service(AudioService.class);
        // The content intent is unwrapped with two shadows: the AudioService shadow gives the last
        // foreground notification, and the PendingIntent shadow gives the Intent saved in it.
        Intent reopen = shadowOf(shadowOf(player).getLastForegroundNotification().contentIntent).getSavedIntent();
        // The screen is fully destroyed before the reopen, so the title checked below can come
        // only from the new instance and the still-running service.
        controller.pause().stop().destroy();
        host.run();
        assertEquals(Audio187360.class.getName(), reopen.getComponent().getClassName());
        screen = Robolectric.buildActivity(Audio187360.class, reopen).setup().get();
        host.run();
        // The service still holds the track tapped before the destroy, so the reopen did not
        // restart playback from the first track.
        assertEquals("Remote track", player.getCurrentItem().title);
        assertEquals("Remote track", text(R.id.track_title));
    }

    @Test
    public void trackInfoShowsTagsOrStatusFallsBackWhenALookupFailsAndOutlivesRotation() throws Exception {
        item(0).uri = "missing.wav";
        contextItem(6, 0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        AudioItem stream = item(2);
        // The shipped playlist names the server's usual port; this one listens on a free port
        stream.uri = server.url("/stream/Audio187360/track1.wav");
        assertTrue(contextItem(6, 2));
        assertTrue(screen.trackInfoShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));
        server.stop();
        // After the server stops, the lookup still succeeds, but with empty status text, the
        // fallback title and the failing address in lastBadHtmlUrl.
        assertTrue(contextItem(6, 2));
        assertEquals(Arrays.asList("Live stream", "", stream.uri),
                Arrays.asList(screen.trackInfoTitle, screen.trackInfoShoutcast, screen.lastBadHtmlUrl));
        // An address whose status page failed is not fetched again
        screen.trackInfoTitle = null;
        assertFalse(contextItem(6, 2));
        assertEquals("Live stream", screen.trackInfoTitle);

        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        assertTrue(contextItem(6, 1));
        // A finished lookup is not saved as one to take up again after rotation
        screen = controller.recreate().get();
        host.run();
        assertNull(screen.trackItem);
        assertTrue(screen.showingTrackInfo);
        assertEquals(Arrays.asList("Remote track", "Artist"), Arrays.asList(screen.trackInfoTitle, screen.trackInfoArtist));
    }

    @Test
    public void eachCacheConnectionMarksAStreamedTrackStreaming() throws Exception {
        row(1).performClick();
        host.run();
        // Stop and restart make the screen drop its cache connection and make it again; host.run
        // between the steps lets each one complete.
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();
        // The tapped remote track, item 1, must read STREAMING after the reconnect.
        assertEquals(CacheItem.CacheState.STREAMING,
                host.service(AudioCacheService.class).getCacheItem(item(1).uri).state);
    }

    @Test
    public void longPressOnTheRemoteTrackOffersTheCacheActionsAndDownloadAndPlayKeepsACopy() throws Exception {
        longPressTheRemoteTrackThenDownloadAndPlay();
    }
}
