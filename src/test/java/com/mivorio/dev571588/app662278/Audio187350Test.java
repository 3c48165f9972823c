package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.view.View;

import localserver.AudioServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio187350 opened from the home screen, with its services hosted and its playlist's server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class Audio187350Test extends ScreenTestBase<Audio187350> {
    @Before
    public void openFromHome() throws Exception {
        server = startServer(0);
        open(Audio187350.class, R.string.Audio187350_activity_title, s -> s.pendingLoad);
        useServer();
    }

    /** The text the info dialog shows in the view id, "" for a hidden one. */
    /** The fresh launch plays the first track on the stopped service, as the other screens do. */
    @Test
    public void autoplaysTheFirstTrackAndATappedOneShowsInTheControls() throws Exception {
        assertEquals("Bundled track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        tapTheRemoteTrackThenPause();
    }

    /** The tag lookup is this screen's own: a remote file's tags, and a toast when it can't be read. */
    @Test
    public void trackInfoShowsARemoteFilesTagsOrSaysItFailed() throws Exception {
        String remote = server.url("/files/Audio187350/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextItem(6, 1);
        assertEquals("The Artist", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertNull(screen.gettingTrackInfo);

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException());
        contextItem(6, 1);
        assertEquals(screen.getString(R.string.failed_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A stream shows its server's status; one whose status can't be fetched is shown with its title
     * and not fetched again. A lookup with no track closes its progress dialog.
     */
    @Test
    public void aStreamsStatusOrItsTitleOnceAFetchFailedAndALookupWithNoTrackEnds() throws Exception {
        contextItem(6, 2);
        assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, AudioServer.BITRATE)));

        server.stop();
        contextItem(6, 2);
        assertEquals("", screen.trackInfoShoutcast);

        server = startServer(server.getPort());
        contextItem(6, 2);
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));

        screen.showDialog(3);
        host.run();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.failed_to_find_track), ShadowToast.getTextOfLatestToast());
    }
}
