package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.util.Arrays;

import localserver.AudioServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Audio187365 opened from the home screen, with its services hosted and its remote tracks pointed at
 * a local server. Its track-info callbacks are its own inline classes.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187365Test {
    private AudioServer server;
    private ServiceHost host;
    private Audio187365 screen;
    private PlaylistAdapter adapter;

    @Before
    public void openFromHome() throws Exception {
        server = new AudioServer(new File("src/main/assets"), 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost().bindable(ServiceHost.screenBindings());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] titles = home.getResources().getStringArray(R.array.home_screen_titles);
        shadowOf((ListView) home.findViewById(R.id.home_list))
                .performItemClick(Arrays.asList(titles).indexOf(home.getString(R.string.Audio187365_activity_title)));
        Intent intent = shadowOf(home).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio187365.class, intent).setup().visible().get();
        host.run();
        adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        // The shipped tracks name the default port; this server has a free one, so runs don't clash
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            item.uri = item.uri.replace(":" + AudioServer.DEFAULT_PORT + "/", ":" + server.getPort() + "/");
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private void select(MenuItem item) throws Exception {
        screen.onContextItemSelected(item);
        if (screen.trackInfoTask != null) {
            screen.trackInfoTask.get();
        }
        host.run();
    }

    private static MenuItem contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    private Dialog trackInfo(int position) throws Exception {
        select(contextItem(6, position));
        return ShadowDialog.getLatestDialog();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    @Test
    public void aTappedTrackPlaysAndPauseReachesTheControls() throws Exception {
        assertEquals(3, adapter.getItemCount());
        assertEquals("Bundled track", text(screen.findViewById(R.id.track_title)));
        row(1).performClick();
        host.run();
        assertEquals("Remote track", text(screen.findViewById(R.id.track_title)));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void aStreamWhosePageFailedShowsItsTitleWithoutAskingAgain() throws Exception {
        Dialog dialog = trackInfo(2);
        assertTrue(text(dialog.findViewById(R.id.shoutcast_text)).startsWith(screen.getString(R.string.metadata_status_online)));

        server.stop();
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it
        dialog = trackInfo(2);
        assertEquals(adapter.getItem(2).uri, screen.lastBad7Html);
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        screen.trackInfoTitle = null;
        screen.onContextItemSelected(contextItem(6, 2));
        assertNull(screen.trackInfoTask);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Live stream", screen.trackInfoTitle);
    }

    @Test
    public void aRemoteFilesTagsAreShown() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(adapter.getItem(1).uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        Dialog dialog = trackInfo(1);
        assertEquals("Artist", text(dialog.findViewById(R.id.artist_text)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.artist_text).getVisibility());
    }

    @Test
    public void theContextMenuOffersDownloadThenPlayForARemoteFile() throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, 1);
        MenuItem cacheAndPlay = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == 11) {
                cacheAndPlay = menu.getItem(i);
            }
        }
        select(cacheAndPlay);
        assertEquals("Remote track", text(screen.findViewById(R.id.track_title)));
        assertEquals(screen.getString(R.string.cache_state_downloaded), text(row(1).findViewById(R.id.row_cache_state)));
    }
}
