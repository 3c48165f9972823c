package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio187370 opened from the home screen, with its services hosted. */
@RunWith(RobolectricTestRunner.class)
public class Audio187370Test extends ScreenTestBase<Audio187370> {
    @Before
    public void openFromHome() throws Exception {
        open(Audio187370.class, R.string.Audio187370_activity_title, s -> s.pendingTask);
    }

    @Test
    public void aPlainListIsBuiltAtOnceAndAutoplaysItsFirstTrackOnAnIdlePlayer() throws Exception {
        // assets and a live stream only: the list is built from the arrays, with no Refresh to offer
        assertEquals(2, adapter().getItemCount());
        assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
        assertEquals("Bundled track", text(screen.findViewById(R.id.track_title)));
        assertEquals("1:00", text(screen.findViewById(R.id.time_total)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        // the player's notification reopens the screen its list names
        assertEquals(Audio187370.class.getName(), host.service(AudioService.class).getPlaylist().id);

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void trackInfoShowsTheYearRemembersAFailedStatusPageAndReportsAMissingAsset() throws Exception {
        // every asset descriptor reads as one source here
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("1999", text(trackInfo(0).findViewById(R.id.year_text)));

        // A live stream whose server does not answer gets its title only, and is not asked again.
        // (Robolectric prepares a managed dialog only once, so the fields that fill it are read.)
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        item(1).uri = "http://localhost:" + closed.getLocalPort() + "/stream/Audio187370/track1.wav";
        trackInfo(1);
        assertEquals(item(1).uri, screen.lastFailedUrl);
        assertEquals(Arrays.asList("Live stream", ""), Arrays.asList(screen.infoTitle, screen.infoShoutcast));
        screen.infoTitle = null;
        screen.onContextItemSelected(menuItem(6, 1));
        assertNull(screen.pendingTask);
        host.run();
        assertEquals("Live stream", screen.infoTitle);

        item(0).uri = "missing.wav";
        trackInfo(0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
