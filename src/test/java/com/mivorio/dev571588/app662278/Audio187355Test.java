package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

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
import org.robolectric.shadows.ShadowToast;

/**
 * Audio187355 opened from the home screen with its services hosted; its live stream is pointed at a
 * local server on a free port.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187355Test {
    private ServiceHost host;
    private Audio187355 screen;

    @Before
    public void openFromHome() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost().bindable(ServiceHost.screenBindings());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(6);
        Intent intent = shadowOf(home).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio187355.class, intent).setup().visible().get();
        host.run();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private AudioItem item(int position) {
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(position);
    }

    /** Picks a context menu entry; true when it started a lookup, which is then waited for. */
    private boolean contextItem(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        MetadataTask task = screen.pendingTask;
        if (task != null) {
            task.get();
        }
        host.run();
        return task != null;
    }

    private String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsFollowIt() throws Exception {
        assertEquals("Bundled track", text(R.id.track_title));
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        recycler.getLayoutManager().findViewByPosition(1).performClick();
        host.run();
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void theLiveStreamsStatusIsShownAndAFailedFetchIsNotRepeated() throws Exception {
        AudioServer server = new AudioServer(new File("src/main/assets"), 0);
        item(2).uri = server.url("/stream/Audio187355/track1.wav");
        assertTrue(contextItem(6, 2));
        String status = dialogText(R.id.shoutcast_text);
        assertTrue(status, status.contains(screen.getString(R.string.metadata_current_listeners, 0, 0)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_max_listeners, AudioServer.MAX_LISTENERS)));

        server.stop();
        screen.removeDialog(2);
        assertTrue(contextItem(6, 2));
        assertEquals(item(2).uri, screen.lastBadHtml);
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());

        // Asked again, the stream that failed is not fetched: its title is shown alone.
        screen.removeDialog(2);
        assertFalse(contextItem(6, 2));
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void aRemoteTracksTagsAreShownAndAnAssetThatCannotBeOpenedGivesAToast() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(item(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
        contextItem(6, 1);
        assertEquals("The Band", dialogText(R.id.artist_text));
        assertEquals("Remote track", dialogText(R.id.title_text));

        screen.removeDialog(2);
        screen.onItemClick(1);
        host.run();
        item(0).uri = "missing.wav";
        contextItem(6, 0);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertEquals("Remote track", text(R.id.track_title));
        assertNull(screen.pendingItem);
    }

    @Test
    public void aRemoteTrackIsDownloadedThenPlayed() throws Exception {
        AudioServer server = new AudioServer(new File("src/main/assets"), 0);
        try {
            item(1).uri = server.url("/files/Audio187355/track1.wav");
            contextItem(11, 1);
        } finally {
            server.stop();
        }
        assertTrue(AudioCacheService.getCacheMap("audio_cache.dat").isCached(item(1).uri));
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    }
}
