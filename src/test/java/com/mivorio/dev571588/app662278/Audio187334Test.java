package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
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
 * Audio187334 opened from the home screen, with its services hosted and its live stream on a local
 * server: it plays, shows a track's tags, remembers a stream whose status failed, and brings the
 * cache records into step on each cache connection.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187334Test {
    private AudioServer server;
    private ServiceHost host;
    private ActivityController<Audio187334> controller;
    private Audio187334 screen;
    private String[] files;
    private String stream;

    @Before
    public void openFromHome() throws Exception {
        server = new AudioServer(new File("src/main/assets"), 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost().bindable(ServiceHost.screenBindings());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(1);
        controller = Robolectric.buildActivity(Audio187334.class, shadowOf(home).getNextStartedActivity());
        screen = controller.setup().visible().get();
        host.run();
        files = screen.getResources().getStringArray(R.array.Audio187334_track_files);
        // The live stream is moved to this test's server, on a port of its own.
        stream = server.url("/stream/Audio187334/track1.wav");
        ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(2).uri = stream;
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
    public void aRemoteTracksInfoShowsItsTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(files[1], MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        Dialog dialog = contextItem(6, 1);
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
        Dialog dialog = contextItem(6, 2);
        assertEquals(stream, screen.lastBadHtml);
        assertEquals("Live stream", text(dialog.findViewById(R.id.title_text)));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        server = new AudioServer(new File("src/main/assets"), port);
        dialog = contextItem(6, 2);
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
