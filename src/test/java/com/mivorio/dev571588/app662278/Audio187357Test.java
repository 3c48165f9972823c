/*
 * Robolectric tests that drive the Audio187357 screen through ScreenTestBase helpers, then read
 * its public fields to check playback, track-info lookups and cache states. The track-info test
 * depends on its order: it edits a playlist item's uri, runs a lookup, stops the server and looks
 * up again, and each step relies on the state the step before left behind.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio187357 opened from the home screen with its services hosted; then its own track-info
 * callbacks and its cache pass. Lookups run at once, as if their thread were free.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187357Test extends ScreenTestBase<Audio187357> {
    @Before
    public void openFromHome() throws Exception {
        server = startServer(0);
        // Runnable::run executes each AsyncTask body on the calling thread, so assertions right
        // after a context call already see its results.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        open(Audio187357.class, R.string.Audio187357_activity_title, s -> s.loadTask);
    }

    @Test
    public void autoplaysThenATappedTrackPlaysAndPausedTimeBlinks() throws Exception {
        assertEquals("Bundled track", text(R.id.track_title));
        tapTheRemoteTrackThenPause();
    }

    @Test
    public void trackInfoShowsTagsOrStatusAndFallsBackWhenALookupFails() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        assertTrue(contextItem(6, 1));
        assertEquals("Artist", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.artist_text)).getText().toString());
        assertNull(screen.pendingItem);

        AudioItem stream = item(2);
        // The shipped playlist names the server's usual port; this one listens on a free port
        stream.uri = server.url("/stream/Audio187357/track1.wav");
        assertTrue(contextItem(6, 2));
        assertTrue(screen.trackInfoShoutcast.startsWith(screen.getString(R.string.metadata_status_online)));
        // From here the status-page request fails; the lookup still returns true, but with empty
        // status text, the "Live stream" title and the address kept in lastBadHtml.
        server.stop();
        assertTrue(contextItem(6, 2));
        assertEquals(Arrays.asList("Live stream", "", stream.uri),
                Arrays.asList(screen.trackInfoTitle, screen.trackInfoShoutcast, screen.lastBadHtml));
        // An address whose status page failed is not fetched again
        screen.trackInfoTitle = null;
        assertFalse(contextItem(6, 2));
        // The title is filled in again without a fetch, so the fallback title needs no server.
        assertEquals("Live stream", screen.trackInfoTitle);

        // A file name with nothing behind it makes the lookup fail, which shows the error toast.
        item(0).uri = "missing.wav";
        contextItem(6, 0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void eachCacheConnectionMarksThePlayingTrack() throws Exception {
        // host.run after each lifecycle step lets the service connections that stop drops and
        // restart remakes complete; after the reconnect the first, autoplayed track must read
        // PLAYING.
        controller.pause().stop();
        host.run();
        controller.restart().resume();
        host.run();
        assertEquals(CacheItem.CacheState.PLAYING,
                host.service(AudioCacheService.class).getCacheItem(item(0).uri).state);
    }

    @Test
    public void longPressOnTheRemoteTrackOffersTheCacheActionsAndDownloadAndPlayKeepsACopy() throws Exception {
        longPressTheRemoteTrackThenDownloadAndPlay();
    }
}
