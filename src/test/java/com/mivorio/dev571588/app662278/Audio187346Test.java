package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import localserver.AudioServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Audio187346 opened from the home screen, with its services hosted and its live stream on a local
 * server: it plays, shows a stream's status and a track's tags through its own callback classes,
 * and brings the cache records into step on each cache connection.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187346Test {
    private AudioServer server;
    private ServiceHost host;
    private ActivityController<Audio187346> controller;
    private Audio187346 screen;
    private String[] files;

    @Before
    public void openFromHome() throws Exception {
        server = new AudioServer(new File("src/main/assets"), 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost().bindable(ServiceHost.screenBindings());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(2);
        controller = Robolectric.buildActivity(Audio187346.class, shadowOf(home).getNextStartedActivity());
        screen = controller.setup().visible().get();
        host.run();
        files = screen.getResources().getStringArray(R.array.Audio187346_track_files);
        // The live stream is moved to this test's server, on a port of its own.
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri =
                server.url("/stream/Audio187346/track1.wav");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /** Picks a context menu entry and waits for the track-info lookup it starts. */
    private Dialog contextItem(int group, int position) throws Exception {
        // Robolectric prepares a managed dialog only when it creates it; Android does on every show.
        screen.removeDialog(2);
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        if (screen.pendingTask != null) {
            screen.pendingTask.get();
        }
        host.run();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void aTrackTappedOnTheScreenOpenedFromHomePlaysAndTheControlsShowIt() throws Exception {
        row(1).performClick();
        host.run();
        assertEquals("Remote track", text(screen.findViewById(R.id.track_title)));
        assertEquals("1:00", text(screen.findViewById(R.id.time_total)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());
    }

    @Test
    public void trackInfoShowsAStreamsStatusAndARemoteTracksTagsAndEndsTheLookup() throws Exception {
        Dialog dialog = contextItem(6, 2);
        String status = text(dialog.findViewById(R.id.shoutcast_text));
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        dialog.dismiss();

        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        dialog = contextItem(6, 1);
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
