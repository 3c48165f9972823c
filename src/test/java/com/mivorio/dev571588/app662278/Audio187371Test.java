/*
 * Robolectric tests that open the Audio187371 screen through ScreenTestBase, with no server
 * started in setup, then check autoplay, the next button and the track-info dialog. The
 * live-stream lookup gets its own AudioServer for that single call only.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.view.View;

import localserver.AudioServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** Audio187371 opened from the home screen, with its services hosted. */
@RunWith(RobolectricTestRunner.class)
public class Audio187371Test extends ScreenTestBase<Audio187371> {
    @Before
    public void openFromHome() throws Exception {
        open(Audio187371.class, R.string.Audio187371_activity_title, s -> s.trackInfoTask);
    }

    @Test
    public void autoplaysTheFirstTrackAndTheControlsFollowIt() throws Exception {
        assertEquals(3, adapter().getItemCount());
        assertEquals("Bundled track", text(screen.findViewById(R.id.track_title)));
        assertEquals("1:00", text(screen.findViewById(R.id.time_total)));
        assertEquals(Audio187371.class.getName(), host.service(AudioService.class).getPlaylist().id);

        // Next moves from the autoplayed bundled track to item 1, and the visible pause button
        // shows that it plays.
        screen.findViewById(R.id.next).performClick();
        host.run();
        assertEquals("Remote track", text(screen.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void trackInfoShowsAFilesTagsAndALiveStreamsStatus() throws Exception {
        // the tags were thrown away before the tag callback was joined
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        assertEquals("Artist", text(trackInfo(1).findViewById(R.id.artist_text)));

        // (Robolectric prepares a managed dialog only once, so the fields that fill it are read.)
        AudioServer server = startServer(0);
        // The finally block stops the server even when the lookup throws, so no listener outlives
        // the test.
        try {
            item(2).uri = server.url("/stream/Audio187371/track1.wav");
            trackInfo(2);
        } finally {
            server.stop();
        }
        assertEquals("Live stream", screen.trackInfoTitle);
        // The status text is passed as the failure message so that a mismatch shows the actual
        // text; it must end with the bitrate string built from AudioServer.BITRATE.
        assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.endsWith(
                screen.getString(R.string.metadata_bitrate, AudioServer.BITRATE)));
    }
}
