package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;

import localserver.AudioServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** Audio187352 opened from the home screen, with its services hosted and its playlist's server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class Audio187352Test extends ScreenTestBase<Audio187352> {
    @Before
    public void openFromHome() throws Exception {
        server = startServer(0);
        open(Audio187352.class, R.string.Audio187352_activity_title, s -> s.trackInfoTask);
        useServer();
    }

    /** The text the info dialog shows in the view id, "" for a hidden one. */
    @Test
    public void autoplaysTheFirstTrackAndATappedOneShowsInTheControls() throws Exception {
        assertEquals("Bundled track", text(R.id.track_title));

        tapTheRemoteTrackThenPause();
    }

    /** A remote file's tags come with the track's own title; one that can't be read shows the title alone. */
    @Test
    public void trackInfoShowsARemoteFilesTagsOrItsTitleAlone() throws Exception {
        String remote = server.url("/files/Audio187352/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "The Album");
        contextItem(6, 1);
        assertEquals("The Album", dialogText(R.id.album_text));
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertNull(screen.pendingItem);

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException());
        contextItem(6, 1);
        assertEquals("", dialogText(R.id.album_text));
        assertEquals("Remote track", dialogText(R.id.title_text));
    }

    /** A stream shows its server's status; one whose status can't be fetched is not fetched again. */
    @Test
    public void aStreamsStatusOrItsTitleOnceAFetchFailed() throws Exception {
        contextItem(6, 2);
        assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, AudioServer.BITRATE)));

        server.stop();
        contextItem(6, 2);
        assertEquals("", screen.trackInfoShoutcast);

        server = startServer(server.getPort());
        contextItem(6, 2);
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));
    }
}
