package com.mivorio.dev571588.app662278;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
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
import java.time.Duration;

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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Audio187350 opened from the home screen, with its services hosted and its playlist's server on localhost. */
@RunWith(RobolectricTestRunner.class)
public class Audio187350Test {
    private AudioServer server;
    private ServiceHost host;
    private Audio187350 screen;

    @Before
    public void openFromHome() throws Exception {
        server = new AudioServer(new File("src/main/assets"), 0);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost().bindable(ServiceHost.screenBindings());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf((ListView) home.findViewById(R.id.home_list)).performItemClick(3);
        Intent intent = shadowOf(home).getNextStartedActivity();
        screen = Robolectric.buildActivity(Audio187350.class, intent).setup().visible().get();
        host.run();
        // The shipped playlist names the server's default port; this one has a port of its own.
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        for (int i = 0; i < 3; i++) {
            AudioItem item = ((PlaylistAdapter) recycler.getAdapter()).getItem(i);
            item.uri = item.uri.replace(":" + AudioServer.DEFAULT_PORT + "/", ":" + server.getPort() + "/");
        }
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    private void contextItem(int group, int position) throws Exception {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        if (screen.pendingLoad != null) {
            screen.pendingLoad.get();
        }
        host.run();
    }

    /** The text the info dialog shows in the view id, "" for a hidden one. */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    /** The fresh launch plays the first track on the stopped service, as the other screens do. */
    @Test
    public void autoplaysTheFirstTrackAndATappedOneShowsInTheControls() throws Exception {
        assertEquals("Bundled track", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        row(1).performClick();
        host.run();
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    /** The tag lookup is this screen's own: a remote file's tags, and a toast when it can't be read. */
    @Test
    public void trackInfoShowsARemoteFilesTagsOrSaysItFailed() throws Exception {
        String remote = server.url("/files/Audio187350/track1.wav");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Artist");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        contextItem(6, 1);
        assertEquals("The Artist", dialogText(R.id.artist_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("Remote track", dialogText(R.id.title_text));
        assertNull(screen.gettingTrackInfo);

        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException());
        contextItem(6, 1);
        assertEquals(screen.getString(R.string.failed_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    /**
     * A stream shows its server's status; one whose status can't be fetched is shown with its title
     * and not fetched again. A lookup with no track closes its progress dialog.
     */
    @Test
    public void aStreamsStatusOrItsTitleOnceAFetchFailedAndALookupWithNoTrackEnds() throws Exception {
        contextItem(6, 2);
        assertTrue(dialogText(R.id.shoutcast_text).contains(screen.getString(R.string.metadata_bitrate, AudioServer.BITRATE)));

        server.stop();
        contextItem(6, 2);
        assertEquals("", screen.trackInfoShoutcast);

        server = new AudioServer(new File("src/main/assets"), server.getPort());
        contextItem(6, 2);
        assertEquals("Live stream", dialogText(R.id.title_text));
        assertEquals("", dialogText(R.id.shoutcast_text));

        screen.showDialog(3);
        host.run();
        assertNull(shadowOf(screen).getDialogById(3));
        assertEquals(screen.getString(R.string.failed_to_find_track), ShadowToast.getTextOfLatestToast());
    }
}
