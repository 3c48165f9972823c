package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import com.android.internal.view.menu.ContextMenuBuilder;
import localserver.AudioServer;
import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * What the screen tests share: a screen opened from the home screen with its services hosted, the
 * local server its tracks may name, and reading its rows, views and context menu.
 */
public abstract class ScreenTestBase<A extends Activity> {
    AudioServer server;
    ServiceHost host;
    ActivityController<A> controller;
    A screen;
    private Function<A, MetadataTask<?, ?>> lookup;

    static AudioServer startServer(int port) throws Exception {
        return new AudioServer(new File("src/main/assets"), port);
    }

    /** Taps the screen's title on the home screen and opens what that starts; lookup reads its track-info task. */
    void open(Class<A> type, int title, Function<A, MetadataTask<?, ?>> lookup) throws Exception {
        this.lookup = lookup;
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        host = new ServiceHost().bindable(ServiceHost.screenBindings());
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        String[] titles = home.getResources().getStringArray(R.array.home_screen_titles);
        shadowOf((ListView) home.findViewById(R.id.home_list))
                .performItemClick(Arrays.asList(titles).indexOf(home.getString(title)));
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(type, intent);
        screen = controller.setup().visible().get();
        host.run();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Points the shipped tracks, which name the server's default port, at this test's server on a port of its own. */
    void useServer() {
        for (int i = 0; i < adapter().getItemCount(); i++) {
            item(i).uri = item(i).uri.replace(":" + AudioServer.DEFAULT_PORT + "/", ":" + server.getPort() + "/");
        }
    }

    String text(int id) {
        return text(screen.findViewById(id));
    }

    /** The text of a view in the latest dialog, which must be showing; "" while the view is hidden. */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    PlaylistAdapter adapter() {
        return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
    }

    AudioItem item(int position) {
        return adapter().getItem(position);
    }

    /** The row's view, once the list is laid out. */
    View row(int position) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /** The row's context menu as Android builds it on a long press. */
    Menu contextMenu(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(position).createContextMenu(menu);
        return menu;
    }

    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /** Taps "Remote track": it plays, its row is marked and the controls follow it; paused, the elapsed time blinks. */
    void tapTheRemoteTrackThenPause() throws Exception {
        row(1).performClick();
        host.run();
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("1:00", text(R.id.time_total));
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, row(1).findViewById(R.id.row_playing).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        host.run();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
    }

    /** Long-presses "Remote track", which must offer the cache actions, picks "Download and play" and sees the copy kept and the track playing. */
    void longPressTheRemoteTrackThenDownloadAndPlay() throws Exception {
        useServer();
        Menu menu = contextMenu(1);
        assertEquals(Arrays.asList("Track info", "Download and play", "Download", "Cancel download", "Delete download",
                "Play from the start"), titles(menu));
        select(menu.getItem(1));
        assertEquals("Remote track", text(R.id.track_title));
        assertEquals("Saved offline", text(row(1).findViewById(R.id.row_cache_state)));
    }

    static MenuItem menuItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        return item;
    }

    /** Picks a context menu entry and waits for the track-info lookup it starts, if any; tells whether it started one. */
    boolean select(MenuItem item) throws Exception {
        screen.onContextItemSelected(item);
        MetadataTask<?, ?> task = lookup.apply(screen);
        if (task != null) {
            task.get();
        }
        host.run();
        return task != null;
    }

    boolean contextItem(int group, int position) throws Exception {
        return select(menuItem(group, position));
    }

    /** Picks "track info" in the row's context menu; the dialog shown last. */
    Dialog trackInfo(int position) throws Exception {
        contextItem(6, position);
        return ShadowDialog.getLatestDialog();
    }
}
