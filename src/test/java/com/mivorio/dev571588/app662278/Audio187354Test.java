/*
 * Tests Audio187354 opened from home: a tapped track playing, the live stream's status and how a
 * failed status fetch is remembered, and tag lookups including one for an asset that cannot be
 * opened. openFromHome starts no server. The stream test starts its own on a free port and points
 * item 2 at it, while the tag test uses item 1's own URI.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import localserver.AudioServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio187354 opened from the home screen with its services hosted; its live stream is pointed at a
 * local server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187354Test extends ScreenTestBase<Audio187354> {
    @Before
    public void openFromHome() throws Exception {
        // No server is started here; only the stream test needs one.
        open(Audio187354.class, R.string.Audio187354_activity_title, s -> s.pendingTask);
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() throws Exception {
        assertEquals("Bundled track", text(R.id.track_title));
        tapTheRemoteTrackThenPause();
    }

    @Test
    public void theLiveStreamsStatusIsShownAndAFailedFetchIsNotRepeated() throws Exception {
        AudioServer server = startServer(0);
        item(2).uri = server.url("/stream/Audio187354/track1.wav");
        assertTrue(contextItem(6, 2));
        String status = dialogText(R.id.shoutcast_text);
        // The status text must include the current-listeners string formatted with 0 and 0, and
        // the max-listeners string formatted with AudioServer.MAX_LISTENERS.
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 0, 0)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, AudioServer.MAX_LISTENERS)));

        server.stop();
        // Dropping managed dialog 2 makes the next lookup build it again, since Robolectric
        // prepares a managed dialog only when it creates it.
        screen.removeDialog(2);
        assertTrue(contextItem(6, 2));
        // The failed fetch records the stream's URI in lastBadHtml, and the dialog then hides the
        // status view.
        assertEquals(item(2).uri, screen.lastBadHtml);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // Asked again, the stream that failed is not fetched: its title is shown alone.
        screen.removeDialog(2);
        // Returns false here, where the two earlier calls returned true, yet the dialog still
        // shows.
        assertFalse(contextItem(6, 2));
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRemoteTracksTagsAreShownAndAnAssetThatCannotBeOpenedGivesAToast() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        contextItem(6, 1);
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Remote track", dialogText(R.id.title_text));

        screen.removeDialog(2);
        // Switches playback to the remote track first, so the check at the end shows that a failed
        // lookup on row 0 leaves it playing.
        screen.onItemClick(1);
        host.run();
        // Set after the tap, so only the info lookup sees the missing file and ends in the
        // unable_to_get_track_info toast with pendingItem cleared.
        item(0).uri = "missing.wav";
        contextItem(6, 0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("Remote track", text(R.id.track_title));
        assertNull(screen.pendingItem);
    }
}
