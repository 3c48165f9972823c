package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Audio187346 opened from the home screen, with its services hosted and its live stream on a local
 * server: it plays, shows a stream's status and a track's tags through its own callback classes,
 * and brings the cache records into step on each cache connection.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187346Test extends ScreenTestBase<Audio187346> {
    private String[] files;

    @Before
    public void openFromHome() throws Exception {
        server = startServer(0);
        open(Audio187346.class, R.string.Audio187346_activity_title, s -> s.pendingTask);
        files = screen.getResources().getStringArray(R.array.Audio187346_track_files);
        // The live stream is moved to this test's server, on a port of its own.
        item(2).uri = server.url("/stream/Audio187346/track1.wav");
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
    public void trackInfoShowsAStreamsStatusAndARemoteTracksTagsAndEndsTheLookup() throws Exception {
        Dialog dialog = trackInfo(2);
        String status = text(dialog.findViewById(R.id.shoutcast_text));
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        dialog.dismiss();

        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        dialog = trackInfo(1);
        assertEquals("Remote track", text(dialog.findViewById(R.id.title_text)));
        assertEquals("Album", text(dialog.findViewById(R.id.album_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        assertFalse(state.containsKey("GettingTrackInfo"));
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
