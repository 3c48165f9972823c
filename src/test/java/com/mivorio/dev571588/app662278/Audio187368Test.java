/*
 * Robolectric tests that open the Audio187368 screen through ScreenTestBase and check playback,
 * the track-info dialog, the download-then-play menu entry and the toast for an asset that can't
 * be opened. No AsyncTask executor is overridden, so lookups deliver their results only when the
 * main looper is idled. Within a test, later steps depend on the server state and screen fields
 * that earlier steps left.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * Audio187368 opened from the home screen, with its services hosted and its remote tracks pointed at
 * a local server. Its track-info callbacks are the Audio187368TrackResultCallback,
 * -TrackInfoLoadedCallback, -ShowTrackInfoRunnable and -TrackInfoErrorRunnable files.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187368Test extends ScreenTestBase<Audio187368> {
    @Before
    public void openFromHome() throws Exception {
        server = startServer(0);
        open(Audio187368.class, R.string.Audio187368_activity_title, s -> s.trackInfoTask);
        useServer();
    }

    @Test
    public void aTappedTrackPlaysAndPauseReachesTheControls() throws Exception {
        assertEquals(3, adapter().getItemCount());
        assertEquals("Bundled track", text(screen.findViewById(R.id.track_title)));
        tapTheRemoteTrackThenPause();
    }

    @Test
    public void aStreamWhosePageFailedShowsItsTitleWithoutAskingAgain() throws Exception {
        Dialog dialog = trackInfo(2);
        // While the server answers, the status text begins with the online status string.
        assertTrue(text(dialog.findViewById(R.id.shoutcast_text)).startsWith(screen.getString(R.string.metadata_status_online)));

        server.stop();
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        // With the server stopped, the second lookup records the address in lastBadHtml and hides
        // the status view.
        dialog = trackInfo(2);
        assertEquals(item(2).uri, screen.lastBadHtml);
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        screen.trackInfoTitle = null;
        screen.onContextItemSelected(menuItem(6, 2));
        // The failed address is not fetched again, so no task is started; the title arrives only
        // after the main looper is idled.
        assertNull(screen.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Live stream", screen.trackInfoTitle);
    }

    @Test
    public void aRemoteFilesTagsAreShownAndAnAssetThatCantBeOpenedToasts() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        Dialog dialog = trackInfo(1);
        assertEquals("Artist", text(dialog.findViewById(R.id.artist_text)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_text).getVisibility());

        item(0).uri = "missing.wav";
        trackInfo(0);
        // A file name with nothing behind it makes the lookup fail, and the error toast is shown
        // instead of a dialog.
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theContextMenuOffersDownloadThenPlayForARemoteFile() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, 1);
        MenuItem cacheAndPlay = null;
        for (int i = 0; i < menu.size(); i++) {
            // The entry with group id 11 is kept; if several entries share that id, the last one
            // wins.
            if (menu.getItem(i).getGroupId() == 11) {
                cacheAndPlay = menu.getItem(i);
            }
        }
        select(cacheAndPlay);
        assertEquals("Remote track", text(screen.findViewById(R.id.track_title)));
        // The chosen entry both plays the remote track and leaves its row marked as downloaded.
        assertEquals(screen.getString(R.string.cache_state_downloaded), text(row(1).findViewById(R.id.row_cache_state)));
    }
}
