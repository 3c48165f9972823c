package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The playlist screen's jobs, on Audio187329 opened from the home screen, with its services hosted and
 * the shipped playlist's server on localhost.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio187329Test {
    private AudioServer server;
    private ServiceHost host;
    private Audio187329 screen;

    @Before
    public void openFromHome() throws Exception {
        server = new AudioServer(new File("src/main/assets"), AudioServer.DEFAULT_PORT);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost().bindable(ServiceHost.screenBindings());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView list = (ListView) home.findViewById(R.id.home_list);
        shadowOf(list).performItemClick(0);
        Intent intent = shadowOf(home).getNextStartedActivity();
        ActivityController<Audio187329> controller = Robolectric.buildActivity(Audio187329.class, intent);
        screen = controller.setup().visible().get();
        host.run();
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
        if (screen.metadataTask != null) {
            screen.metadataTask.get();
        }
        host.run();
    }

    @Test
    public void showsItsTracksAndAutoplaysTheFirst() {
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Remote track", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.row_playing).getVisibility());
        assertEquals("Bundled track", text(R.id.track_title));
    }

    @Test
    public void aTappedTrackPlaysAndTheControlsShowIt() throws Exception {
        row(1).performClick();
        host.run();
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void repeatFromTheMenuShowsItsIndicatorAndIsKept() {
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        ImageButton indicator = (ImageButton) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        assertEquals("ONE_TRACK", screen.getSharedPreferences("com.mivorio.dev571588.app662278.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatus() throws Exception {
        contextItem(6, 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String status = ((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString();
        assertTrue(status, status.startsWith(screen.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains(screen.getString(R.string.metadata_bitrate, AudioServer.BITRATE)));
    }

    @Test
    public void downloadThenPlayKeepsACopyAndPlaysIt() throws Exception {
        contextItem(11, 1);
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals(screen.getString(R.string.cache_state_downloaded),
                ((TextView) row(1).findViewById(R.id.row_cache_state)).getText().toString());
    }

    @Test
    public void upGoesHome() {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Intent up = shadowOf(screen).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), up.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
