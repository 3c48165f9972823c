/*
 * Runs each of eighteen numbered playlist manager classes, loaded by name, through its intent
 * actions on the test thread. The classes share no type beyond IntentService, so each manager's
 * static playlist getter, its setter and its load-intent factory are found by signature through
 * reflection. Broadcasts are collected through LocalBroadcastManager. The status each manager
 * stores in its own shared preferences is read back after each step. setUp gives the manager an
 * empty playlist and clears AudioService.loadedPlaylist; a test then either expands, saves and
 * reloads, or feeds stale, missing or truncated files and a cancel.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Runs each playlist manager as the screens do: started by intent, it expands its tracks and
 * saves them, then loads the saved file; and it keeps to the rules of loading and cancelling.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the extra keys, the same for every manager; action and broadcast names use the
     * per-screen prefix() instead.
     */
    private static final String EXTRA = "com.mivorio.dev571588.app662278.PlaylistManager.extra.";

    /**
     * Each parameter is the last two digits of a screen number, shown in test names as
     * Audio1873NN.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio1873{0}")
    public static Collection<Object[]> numbers() {
        List<Object[]> numbers = new ArrayList<>();
        for (String n : "28 29 34 38 46 50 51 52 54 55 57 60 62 65 67 68 70 71".split(" ")) {
            numbers.add(new Object[] {n});
        }
        return numbers;
    }

    private final String screen;
    private final Class<? extends IntentService> managerClass;
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private IntentService manager;

    @SuppressWarnings("unchecked")
    public PlaylistManagerTest(String number) throws ClassNotFoundException {
        screen = "Audio1873" + number;
        // Class.forName fails the constructor for any listed number without a matching manager
        // class.
        managerClass = (Class<? extends IntentService>) Class.forName(getClass().getPackage().getName() + "." + screen + "_PlaylistManager");
    }

    @Before
    public void setUp() throws Exception {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix() + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Collects each of this screen manager's five result broadcasts.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
        // Only create() runs; intents are later passed to onHandleIntent directly by handle().
        manager = Robolectric.buildService(managerClass).create().get();
        // The screen hands over a playlist with no tracks, which the manager then expands.
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(context);
        template.id = "com.mivorio.dev571588.app662278." + screen;
        // The path's last part is the screen name after its first five characters, so Audio187328
        // gives playlist_662278_571588_187328.
        template.name = screen + "/playlist_662278_571588_" + screen.substring(5);
        // The static void method taking a Playlist sets the manager's current playlist.
        staticMethod(void.class, Playlist.class).invoke(null, template.build());
        AudioService.loadedPlaylist = null;
    }

    @Test
    public void expandsSavesAndLoadsItsPlaylist() throws Exception {
        // With SAVE_AFTER_EXPANDING set, the manager sends PLAYLIST_EXPANDED and then
        // PLAYLIST_SAVED, and has one track per file in the array.
        handle(expandIntent());
        Playlist expanded = current();
        assertEquals(context.getResources().getStringArray(arrayId("track_files")).length, expanded.size());
        assertEquals("com.mivorio.dev571588.app662278." + screen, expanded.id);
        assertEquals(screen, expanded.folder);
        assertEquals(Arrays.asList(prefix() + "broadcast.PLAYLIST_EXPANDED", prefix() + "broadcast.PLAYLIST_SAVED"), actions());
        assertEquals(expanded.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.SAVED, storedStatus());

        // The manager's playlist is cleared first, so the loaded list can only come from the file.
        staticMethod(void.class, Playlist.class).invoke(null, (Playlist) null);
        broadcasts.clear();
        // The static method taking a Context and a String builds the LOAD intent for that file.
        Intent load = (Intent) staticMethod(Intent.class, Context.class, String.class).invoke(null, context, fileName());
        assertEquals(prefix() + "action.LOAD", load.getAction());
        handle(load);
        Playlist loaded = current();
        assertEquals(Arrays.asList(prefix() + "broadcast.PLAYLIST_LOADED"), actions());
        assertEquals(expanded.id, broadcasts.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A file saved just before loads as FRESH, and the loaded list is also published in
        // AudioService.loadedPlaylist.
        assertEquals(PlaylistStatus.FRESH, storedStatus());
        assertSame(loaded, AudioService.loadedPlaylist);
        assertTrue(loaded.isSameAs(expanded) && loaded.hasSameOrder(expanded));
        assertEquals(screen, loaded.folder);
        String[] titles = context.getResources().getStringArray(arrayId("track_titles"));
        String[] types = context.getResources().getStringArray(arrayId("track_types"));
        // Titles and types must survive saving and loading in resource order; types are compared
        // by enum name to the resource strings.
        for (int i = 0; i < types.length; i++) {
            assertEquals(titles[i], loaded.getItem(i).title);
            assertEquals(types[i], loaded.getItem(i).type.name());
        }
    }

    @Test
    public void publishesNoPlaylistThatIsStaleMissingBrokenOrCancelled() throws Exception {
        Playlist template = current();
        // Milliseconds in one day, 86,400,000.
        long day = 24L * 60 * 60 * 1000;
        // A file stamped two days ago, loaded with a one-day limit, is STALE.
        write(template, System.currentTimeMillis() - 2 * day);
        assertNotLoaded(day, PlaylistStatus.STALE);

        context.deleteFile(fileName());
        assertNotLoaded(0, PlaylistStatus.NOT_FOUND);

        // JSON cut off inside the tracks array must end in ERROR_LOADING and must not make
        // handle() throw.
        FileOutputStream out = context.openFileOutput(fileName(), Context.MODE_PRIVATE);
        out.write("{\"timestamp\": 1, \"tracks\": [".getBytes("UTF-8"));
        out.close();
        assertNotLoaded(0, PlaylistStatus.ERROR_LOADING);

        // A cancel acts at once, and what the manager does next ends cancelled.
        write(template, System.currentTimeMillis());
        // The cancel is sent through onStartCommand rather than handle(); the expand and the load
        // that follow each end in ERROR with a cancelled status.
        manager.onStartCommand(new Intent(prefix() + "action.CANCEL", null, context, managerClass), 0, 1);
        broadcasts.clear();
        handle(expandIntent());
        assertEquals(Arrays.asList(prefix() + "broadcast.ERROR"), actions());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, storedStatus());
        broadcasts.clear();
        handle(new Intent(prefix() + "action.LOAD", null, context, managerClass).putExtra(EXTRA + "FILENAME", fileName()));
        assertEquals(Arrays.asList(prefix() + "broadcast.ERROR"), actions());
        assertEquals(PlaylistStatus.CANCELLED_LOADING.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, storedStatus());
        // Neither cancelled step replaced the manager's playlist.
        assertSame(template, current());
    }

    /**
     * Loads with the given age limit and expects PLAYLIST_NOT_LOADED with the status both
     * broadcast and stored. Nothing may be published, and the manager must keep its empty
     * playlist.
     */
    private void assertNotLoaded(long maxAge, PlaylistStatus status) throws Exception {
        broadcasts.clear();
        handle(new Intent(prefix() + "action.LOAD", null, context, managerClass)
                .putExtra(EXTRA + "FILENAME", fileName()).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        assertEquals(Arrays.asList(prefix() + "broadcast.PLAYLIST_NOT_LOADED"), actions());
        assertEquals(status.name(), broadcasts.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(status, storedStatus());
        assertNull(AudioService.loadedPlaylist);
        assertEquals(0, current().size());
    }

    /** A saved file of the playlist, as if saved at the given time. */
    private void write(Playlist playlist, long savedAt) throws Exception {
        FileOutputStream out = context.openFileOutput(fileName(), Context.MODE_PRIVATE);
        // The playlist's JSON with its timestamp replaced by savedAt, so age checks measure from
        // that time.
        out.write(playlist.toJson().put("timestamp", savedAt).toString().getBytes("UTF-8"));
        out.close();
    }

    private Intent expandIntent() {
        return new Intent(prefix() + "action.EXPAND", null, context, managerClass)
                .putExtra(EXTRA + "FILES_RES_ID", arrayId("track_files"))
                .putExtra(EXTRA + "TITLES_RES_ID", arrayId("track_titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", arrayId("track_descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", arrayId("track_types"))
                .putExtra(EXTRA + "FILENAME", fileName())
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Runs the intent on this thread as the worker thread would, and delivers the broadcasts. */
    private void handle(Intent intent) throws Exception {
        // onHandleIntent is protected, so reflection opens it; idling the main looper then
        // delivers the local broadcasts it queued.
        Method onHandleIntent = managerClass.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, intent);
        ShadowLooper.idleMainLooper();
    }

    private Playlist current() throws Exception {
        return (Playlist) staticMethod(Playlist.class).invoke(null);
    }

    /** The manager's one static method of this shape: its playlist getter, setter or load intent. */
    private Method staticMethod(Class<?> returns, Class<?>... parameters) {
        // Matches on the static modifier, the exact return type and the exact parameter list, and
        // returns the first method found that fits.
        for (Method method : managerClass.getDeclaredMethods()) {
            if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == returns
                    && Arrays.equals(method.getParameterTypes(), parameters)) {
                method.setAccessible(true);
                return method;
            }
        }
        throw new AssertionError("No such static method in " + managerClass);
    }

    private PlaylistStatus storedStatus() {
        // Throws if no STATUS was stored, since valueOf rejects null.
        return PlaylistStatus.valueOf(context.getSharedPreferences("com.mivorio.dev571588.app662278." + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null));
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    private int arrayId(String name) {
        // Looks up an array named after the screen, such as Audio187328_track_files; getIdentifier
        // returns 0 if none exists.
        return context.getResources().getIdentifier(screen + "_" + name, "array", context.getPackageName());
    }

    private String prefix() {
        // For Audio187328 this gives com.mivorio.dev571588.app662278.Audio187328.PlaylistManager.
        // followed by an action or broadcast name.
        return "com.mivorio.dev571588.app662278." + screen + ".PlaylistManager.";
    }

    private String fileName() {
        return screen + "_playlist.json";
    }
}
