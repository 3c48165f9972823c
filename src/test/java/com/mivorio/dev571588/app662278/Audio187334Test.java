package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Audio187334 opened from the home screen, with its services hosted and its live stream on a local
 * server: it plays, shows a track's tags, remembers a stream whose status failed, and brings the
 * cache records into step on each cache connection.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187334Test extends ScreenTestBase<Audio187334> {
    private String[] files;
    private String stream;

    @Before
    public void openFromHome() throws Exception {
        server = startServer(0);
        open(Audio187334.class, R.string.Audio187334_activity_title, s -> s.pendingTask);
        files = screen.getResources().getStringArray(R.array.Audio187334_track_files);
        // The live stream is moved to this test's server, on a port of its own.
        stream = server.url("/stream/Audio187334/track1.wav");
        item(2).uri = stream;
    }

    /** Robolectric prepares a managed dialog only when it creates it; Android does on every show. */
    @Override
    Dialog trackInfo(int position) throws Exception {
        screen.removeDialog(2);
        return super.trackInfo(position);
    }

    @Test
    public void aTrackTappedOnTheScreenOpenedFromHomePlaysAndTheControlsShowIt() throws Exception {
        tapTheRemoteTrackThenPause();
    }

    @Test
    public void aRemoteTracksInfoShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = trackInfo(1);
        assertTrue(dialog.isShowing());
        assertEquals("Remote track", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Artist", text(dialog.findViewById(R.id.artist_text)));
        assertEquals("1999", text(dialog.findViewById(R.id.year_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void aStreamWhoseStatusFailedShowsItsTitleOnlyAndIsNotAskedAgain() throws Exception {
        int port = server.getPort();
        server.stop();
        Dialog dialog = trackInfo(2);
        assertEquals(stream, screen.lastBadHtml);
        assertEquals("Live stream", text(dialog.findViewById(R.id.title_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        server = startServer(port);
        dialog = trackInfo(2);
        assertTrue(dialog.isShowing());
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void eachCacheConnectionDropsTheMarkOfACopyThatIsGone() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setDownloaded(files[1], true);
        controller.stop().restart();
        host.run();
        for (int i = 0; i < 100 && cache.getCacheItem(files[1]).downloaded; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(cache.getCacheItem(files[1]).downloaded);
        assertEquals("", text(row(1).findViewById(R.id.row_cache_state)));
    }
}
