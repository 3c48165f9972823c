package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import localserver.AudioServer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Audio187371 opened from the home screen, with its services hosted. */
@RunWith(RobolectricTestRunner.class)
public class Audio187371Test {
    private ServiceHost host;
    private Audio187371 screen;

    @Before
    public void openFromHome() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost().bindable(ServiceHost.screenBindings());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(12);
        Intent intent = shadowOf(home).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio187371.class, intent).setup().visible().get();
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
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get();
        }
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void autoplaysTheFirstTrackAndTheControlsFollowIt() throws Exception {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Bundled track", text(screen.findViewById(R.id.track_title)));
        assertEquals("1:00", text(screen.findViewById(R.id.time_total)));
        assertEquals(Audio187371.class.getName(), host.service(AudioService.class).getPlaylist().id);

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
        AudioServer server = new AudioServer(new File("src/main/assets"), 0);
        try {
            item(2).uri = server.url("/stream/Audio187371/track1.wav");
            trackInfo(2);
        } finally {
            server.stop();
        }
        assertEquals("Live stream", screen.trackInfoTitle);
        assertTrue(screen.trackInfoShoutcast, screen.trackInfoShoutcast.endsWith(
                screen.getString(R.string.metadata_bitrate, AudioServer.BITRATE)));
    }
}
