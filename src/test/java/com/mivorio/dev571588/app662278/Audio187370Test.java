package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** Audio187370 opened from the home screen, with its services hosted. */
@RunWith(RobolectricTestRunner.class)
public class Audio187370Test {
    private ServiceHost host;
    private Audio187370 screen;

    @Before
    public void openFromHome() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost().bindable(ServiceHost.screenBindings());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(11);
        Intent intent = shadowOf(home).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio187370.class, intent).setup().visible().get();
        host.run();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    private Dialog trackInfo(int position) throws Exception {
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        screen.onContextItemSelected(menuItem);
        if (screen.pendingTask != null) {
            screen.pendingTask.get();
        }
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void autoplaysTheFirstTrackOnAnIdlePlayerAndTheControlsFollowIt() throws Exception {
        // the playlist comes from the manager's expansion, and autoplay waits for a stopped player
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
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
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        assertEquals("1999", text(trackInfo(1).findViewById(R.id.year_text)));

        // A live stream whose server does not answer gets its title only, and is not asked again.
        // (Robolectric prepares a managed dialog only once, so the fields that fill it are read.)
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        item(2).uri = "http://localhost:" + closed.getLocalPort() + "/stream/Audio187370/track1.wav";
        trackInfo(2);
        assertEquals(item(2).uri, screen.lastFailedUrl);
        assertEquals(Arrays.asList("Live stream", ""), Arrays.asList(screen.infoTitle, screen.infoShoutcast));
        screen.infoTitle = null;
        RoboMenuItem again = new RoboMenuItem(2);
        again.setGroupId(6);
        screen.onContextItemSelected(again);
        assertNull(screen.pendingTask);
        host.run();
        assertEquals("Live stream", screen.infoTitle);

        item(0).uri = "missing.wav";
        trackInfo(0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
