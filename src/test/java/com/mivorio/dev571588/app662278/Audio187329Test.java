/*
 * Checks Audio187329's playlist screen after opening it from home: its rows and autoplay, playback
 * controls, the repeat menu and its stored setting, the track-info dialogs, download-then-play and
 * up navigation. openFromHome runs before every test and fills the base class's server and screen,
 * which each test then reads.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import localserver.AudioServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The playlist screen's jobs, on Audio187329 opened from the home screen, with its services hosted and
 * the shipped playlist's server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187329Test extends ScreenTestBase<Audio187329> {
    @Before
    public void openFromHome() throws Exception {
        // A fixed port rather than a free one, because this class does not repoint any track, so
        // the server has to sit where the shipped playlist looks.
        server = startServer(AudioServer.DEFAULT_PORT);
        open(Audio187329.class, R.string.Audio187329_activity_title, s -> s.metadataTask);
    }

    @Test
    public void showsItsTracksAndAutoplaysTheFirst() {
        // Three rows; row 1 is the remote track, and row 0 shows the playing mark because the
        // first track autoplays on opening.
        assertEquals(3, adapter().getItemCount());
        assertEquals("Remote track", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
        assertEquals("Bundled track", text(R.id.track_title));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsShowIt() throws Exception {
        tapTheRemoteTrackThenPause();
    }

    @Test
    public void repeatFromTheMenuShowsItsIndicatorAndIsKept() {
        // The repeat choice must both swap the indicator's drawable and persist as "ONE_TRACK"
        // under REPEAT_MODE in the private preferences file named after AudioActivity.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        ImageButton indicator = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.mivorio.dev571588.app662278.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatus() throws Exception {
        // Row 2's dialog must show the online status text first and include the bitrate formatted
        // with AudioServer.BITRATE.
        contextItem(6, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, AudioServer.BITRATE)));
    }

    @Test
    public void anAssetsTagsShowWithoutTurningTheRefreshSpinner() throws Exception {
        contextItem(6, 0);
        assertTrue(screen.showingTrackInfo);
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        // The tag lookup for row 0 must not leave the toolbar's refresh action expanded.
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void downloadThenPlayKeepsACopyAndPlaysIt() throws Exception {
        // After this action on row 1, the remote track plays and its row's cache label reads as
        // downloaded.
        contextItem(11, 1);
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals(screen.getString(R.string.cache_state_downloaded),
                ((TextView) row(1).findViewById(R.id.row_cache_state)).getText().toString());
    }

    @Test
    public void upGoesHome() {
        // Up from this screen starts HomeActivity and finishes this one.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
