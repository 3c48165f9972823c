/*
 * Runs each track-info task as a screen does: execute, wait for the background work, then idle the
 * main looper so the callback runs. Every callback is appended to delivered, so each test asserts
 * on that list in order. Status lookups go to a local AudioServer or a bare HttpServer. Tag
 * lookups go to a descriptor or to URLs whose metadata or exception was given to
 * ShadowMediaMetadataRetriever beforehand.
 */
package com.mivorio.dev571588.app662278;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import localserver.AudioServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** The track-info lookups as a screen runs them: execute, then the callback on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<Object> delivered = new ArrayList<>();
    /**
     * delivered may hold TrackResults, "url code" strings, TrackInfo objects or null, in the order
     * the callbacks ran.
     */
    private final TrackInfoCallback tags = info -> delivered.add(info);

    /**
     * Results and errors land in the same list, an error as the URL and code joined by a space, so
     * one assertion checks both and their order.
     */
    private LoadListener statusTask() {
        return new LoadListener(new LoadListener.ResultCallback() {
            @Override
            public void onResult(TrackResult result) {
                delivered.add(result);
            }

            @Override
            public void onError(String url, int errorCode) {
                delivered.add(url + " " + errorCode);
            }
        });
    }

    /** Waits for the background work; its callback is then posted to the main looper. */
    private static void background(AsyncTask<?, ?, ?> task) throws Exception {
        // The ten-second bound makes a hung lookup fail the test instead of blocking it.
        task.get(10, TimeUnit.SECONDS);
    }

    private static void finish(AsyncTask<?, ?, ?> task) throws Exception {
        background(task);
        // Without this idle the posted callback never runs and delivered stays empty.
        shadowOf(getMainLooper()).idle();
    }

    private AudioServer server() throws Exception {
        // A file of 1024 zero bytes that the server serves as song.mp3.
        Files.write(folder.newFile("song.mp3").toPath(), new byte[1024]);
        return new AudioServer(folder.getRoot(), 0);
    }

    @Test
    public void liveStreamStatusIsReadFromItsServersStatusPage() throws Exception {
        AudioServer server = server();
        String stream = server.url("/stream/song.mp3");
        // The stream stays open with one byte read while the status is fetched, so the server
        // counts exactly one listener, which the expected counts of 1 rely on.
        try (InputStream listener = new URL(stream).openStream()) {
            listener.read();
            LoadListener task = statusTask();
            task.execute(stream);
            finish(task);
        } finally {
            server.stop();
        }
        assertEquals(1, delivered.size());
        TrackResult result = (TrackResult) delivered.get(0);
        assertEquals(Arrays.asList(1, 1, 1, AudioServer.MAX_LISTENERS, 1, AudioServer.BITRATE, "song.mp3"),
                Arrays.asList(result.currentListeners, result.status, result.peakListeners, result.maxListeners,
                        result.uniqueListeners, result.bitrate, result.getSongTitle()));
    }

    @Test
    public void anEmptyPageOrAnUnreachableServerGivesTheStreamsUrlAndThenTheEmptyResult() throws Exception {
        HttpServer blank = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The status page answers 200 with no body, because -1 tells HttpServer there is none.
        blank.createContext("/7.html", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        blank.start();
        String stream = "http://localhost:" + blank.getAddress().getPort() + "/stream/song.mp3";
        LoadListener task = statusTask();
        task.execute(stream);
        finish(task);
        // Once stopped, the same URL is unreachable. Each failure is expected to deliver onError
        // (-3 for the empty page, -1 for no server) and then an empty result.
        blank.stop(0);
        LoadListener unreachable = statusTask();
        unreachable.execute(stream);
        finish(unreachable);
        assertEquals(Arrays.asList(stream + " -3", TrackResult.empty(), stream + " -1", TrackResult.empty()),
                delivered);
    }

    @Test
    public void assetAndRemoteTagsAreDeliveredAndAnUnreadableFileGivesNull() throws Exception {
        File file = folder.newFile("a.mp3");
        AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 16);
        // Built from the same descriptor, offset and length as the asset, so the shadow matches
        // the tags registered here to what AssetInfoTask reads.
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, 16);
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        String remote = "http://localhost/files/b.mp3";
        // Only the artist is registered, so the album is expected to come back null.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");
        String unreadable = "http://localhost/files/c.txt";
        // The registered exception makes this lookup deliver null instead of a TrackInfo.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(unreadable), new IllegalArgumentException());

        AssetInfoTask assetTask = new AssetInfoTask(tags);
        assetTask.execute(asset);
        finish(assetTask);
        // Each task is finished before the next starts, so delivered holds the remote tags and
        // then the null.
        for (String uri : new String[] {remote, unreadable}) {
            StreamInfoTask task = new StreamInfoTask(tags);
            task.execute(uri);
            finish(task);
        }

        assertEquals(3, delivered.size());
        TrackInfo info = (TrackInfo) delivered.get(0);
        assertEquals(Arrays.asList("Artist", "Album", "1999"), Arrays.asList(info.artist, info.album, info.year));
        info = (TrackInfo) delivered.get(1);
        assertEquals(Arrays.asList("Remote", null), Arrays.asList(info.artist, info.album));
        assertNull(delivered.get(2));
    }

    @Test
    public void aLookupCancelledBeforeItsResultArrivesDeliversNothing() throws Exception {
        AudioServer server = server();
        LoadListener status = statusTask();
        StreamInfoTask remote = new StreamInfoTask(tags);
        try {
            status.execute(server.url("/stream/song.mp3"));
            remote.execute(server.url("/files/song.mp3"));
            background(status);
            background(remote);
        } finally {
            server.stop();
        }
        // As the progress dialog's cancel listener does
        status.cancel(true);
        remote.cancel(true);
        // Both tasks had finished their work before cancel, so any callbacks were only posted.
        // Idling now must still deliver nothing.
        shadowOf(getMainLooper()).idle();
        assertTrue(delivered.isEmpty());
    }
}
