/*
 * Robolectric tests that act as a bound screen toward AudioCacheService: they call its methods or
 * send it intents. They then take each service it starts off the application's started-service
 * queue and run that service's onHandleIntent on the test thread, or on a worker thread to test
 * cancelling. A local AudioServer serves a 70000-byte file and an HTML page from a temporary
 * folder, and a local-broadcast recorder collects the ERROR, ALREADY_IN_CACHE and DELETED
 * broadcasts. Because next() takes the queue in order, each test must take the started intents in
 * the order the cache service issued them.
 */
package com.mivorio.dev571588.app662278;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import localserver.AudioServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives AudioCacheService as a bound screen does, and runs each service it starts (FileDownloader,
 * AudioCacheLoader, AudioCacheSaver) on the intent it was started with, against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by actions and extras, so that P + "AudioCache.broadcast.ERROR" becomes the
     * full action name the service broadcasts.
     */
    private static final String P = "com.mivorio.dev571588.app662278.";

    @Rule
    public TemporaryFolder root = new TemporaryFolder();

    private AudioServer server;
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    /**
     * Every broadcast received is appended here in arrival order; broadcast(action) returns the
     * first match, or null if none arrived.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // 70000 zero bytes, the length the download test checks on the cached copy; page.html
        // serves the content-type test.
        Files.write(root.newFile("a.mp3").toPath(), new byte[70000]);
        Files.write(root.newFile("page.html").toPath(), "<html></html>".getBytes());
        // Port 0 lets the system choose a free port; tests build their addresses with server.url.
        server = new AudioServer(root.getRoot(), 0);
        app = RuntimeEnvironment.getApplication();
        // Only create runs, with no start command; tests that need one send it through the
        // controller.
        startCacheService();
        IntentFilter filter = new IntentFilter(P + "AudioCache.broadcast.ERROR");
        filter.addAction(P + "AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction(P + "AudioCache.broadcast.DELETED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        server.stop();
    }

    private void startCacheService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
    }

    private Intent next(Class<?> service) {
        // getNextStartedService removes the intent it returns, so each call takes the next service
        // the app started; the assertion fails if that service is of another class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(service.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper, then checks again every 10 ms and fails once 10 seconds have passed
     * (at most about 1000 polls); it is used for conditions met by work that may finish off the
     * test thread.
     */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        for (idle(); !condition.getAsBoolean(); idle()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** Runs the download the cache service started, as FileDownloader's worker would. */
    private void runDownloader() {
        Intent job = next(FileDownloader.class);
        // Creating the service with its job and calling onHandleIntent directly runs the whole
        // download synchronously; the idle then delivers what the download posted to the main
        // looper.
        Robolectric.buildService(FileDownloader.class, job).create().get().onHandleIntent(job);
        idle();
    }

    private Intent broadcast(String action) {
        for (Intent intent : broadcasts)
            if (intent.getAction().equals(P + "AudioCache.broadcast." + action))
                return intent;
        return null;
    }

    private PendingIntent playIntent() {
        Intent play = new Intent(P + "audio.action.PLAY").setClassName(app, P + "AudioService");
        // The PendingIntent targets AudioService with the PLAY action; once it is sent, tests see
        // it as the next started service.
        return PendingIntent.getService(app, RequestCodes.next(), play, 0);
    }

    @Test
    public void queuedDownloadLandsInTheCacheDirectory() {
        String url = server.url("/files/a.mp3");
        assertTrue(cache.queueDownload(url));
        // Queuing marks the item QUEUED before any downloader runs.
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(url).state);
        runDownloader();

        File copy = new File(cache.getFilePath(url));
        // The copy must sit in the directory that AudioCacheMap.EMPTY reports and hold all 70000
        // bytes.
        assertEquals(AudioCacheMap.EMPTY.getDirectory(), copy.getParent());
        assertEquals(70000, copy.length());
        assertTrue(cache.isCached(url));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(url).state);
        // With its only download done, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void downloadQueuedBeforeTheCacheFileIsChosenMovesIntoThatFile() {
        String url = server.url("/files/a.mp3");
        assertTrue(cache.queueDownload(url));
        // Switching the cache file after queuing must keep the queued item, which still finishes
        // into the cache.
        cache.changeCurrentFile("audio_cache.dat");
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(url).state);
        runDownloader();

        assertTrue(cache.isCached(url));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // registerCacheMap is static and takes the file name, so the test resets the entry for
        // audio_cache.dat to keep it from reaching other tests.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void downloadIntentWithAutoplaySendsThePlayIntentWhenDone() {
        String url = server.url("/files/a.mp3");
        // The download request arrives as a start command with flags 0 and start id 1, carrying
        // the address, the autoplay flag and the play PendingIntent as extras.
        controller.withIntent(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.AUTOPLAY", true)
                .putExtra(P + "extra.AUTOPLAY_INTENT", playIntent())).startCommand(0, 1);
        runDownloader();

        assertTrue(cache.isCached(url));
        // runDownloader already took the FileDownloader intent, so the next started service is the
        // one the play PendingIntent sent.
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
    }

    @Test
    public void secondDownloadOfACachedTrackReportsAlreadyInCacheAndStillPlays() {
        String url = server.url("/files/a.mp3");
        cache.queueDownload(url);
        runDownloader();

        // Asking again for a cached address still returns true, and no download is queued.
        assertTrue(cache.downloadAudio(url, false, true, playIntent()));
        idle();
        assertEquals(url, broadcast("ALREADY_IN_CACHE").getStringExtra(P + "extra.FROM_URI"));
        // The item that was already cached reads READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
        // no download started, the play intent sent, and no notification left up
        assertEquals(P + "audio.action.PLAY", shadowOf(app).getNextStartedService().getAction());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cancelStopsTheRunningDownloadOnlyAndLeavesNoFile() throws Exception {
        // The /stream job runs on a worker thread so that it can be cancelled while in progress;
        // the /files job is queued behind it.
        String stream = server.url("/stream/a.mp3"), file = server.url("/files/a.mp3");
        cache.queueDownload(stream);
        cache.queueDownload(file);
        // Both jobs are taken in the order they were queued.
        Intent streamJob = next(FileDownloader.class), fileJob = next(FileDownloader.class);
        // One FileDownloader instance handles both jobs, as a single worker would.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(streamJob));
        worker.start();

        // the first progress report shows the download notification with the file's name
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Waits until the download notification shows some progress, which proves the stream job
        // is under way.
        waitFor(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        String text = shadowOf(notifications).getNotification(R.id.audio_download_notification)
                .extras.getCharSequence(Notification.EXTRA_TEXT).toString();
        // The notification text names the file being written, which ends in _a.mp3.
        assertTrue(text, text.endsWith("_a.mp3"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, cache.getCacheItem(stream).state);

        cache.cancelDownload(stream);
        // cancelDownload starts FileDownloader again, this time with a cancel intent.
        Intent cancel = next(FileDownloader.class);
        // onStartCommand on the same instance delivers the cancel while the worker is still inside
        // the stream job; the worker must then end within 10 seconds.
        downloader.onStartCommand(cancel, 0, 3);
        worker.join(10000);
        assertFalse(worker.isAlive());
        // The cancel intent is then handled as the worker would take it off its queue.
        downloader.onHandleIntent(cancel);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(stream).state);
        // The file job is still waiting, so the service stays in the foreground.
        assertFalse(shadowOf(cache).isForegroundStopped());

        // the next download of the same worker runs
        downloader.onHandleIntent(fileJob);
        idle();
        assertTrue(cache.isCached(file));
        assertFalse(cache.isCached(stream));
        // Neither the finished file nor its .part copy remains, and the cancel raised no ERROR
        // broadcast.
        assertFalse(new File(cache.getFilePath(stream)).exists());
        assertFalse(new File(cache.getFilePath(stream) + ".part").exists());
        assertNull(broadcast("ERROR"));
        // The service leaves the foreground only after the last queued job ends.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteIntentRemovesTheCachedFile() throws Exception {
        String url = server.url("/files/a.mp3");
        cache.queueDownload(url);
        runDownloader();
        File copy = new File(cache.getFilePath(url));
        assertTrue(copy.exists());

        controller.withIntent(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", url)).startCommand(0, 2);
        // DELETED is awaited with waitFor rather than a single idle.
        waitFor(() -> broadcast("DELETED") != null);
        assertFalse(copy.exists());
        assertFalse(cache.isCached(url));
        // A deleted item returns to READY instead of being dropped from the cache.
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(url).state);
    }

    @Test
    public void htmlInsteadOfAudioIsRefusedAsAnError() {
        String url = server.url("/files/page.html");
        cache.queueDownload(url);
        runDownloader();

        Intent error = broadcast("ERROR");
        // The error carries the address under FILE and the exact message text.
        assertEquals(url, error.getStringExtra(P + "extra.FILE"));
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(url).state);
        // No copy of the refused page is kept.
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void cacheMapSurvivesSaveAndLoadAndTakesInAScreensOldFileOnce() throws Exception {
        // b.mp3 is never served; old only names an entry that is merged in from a screen's file.
        String queued = server.url("/files/a.mp3"), old = server.url("/files/b.mp3");
        // Choosing a cache file starts AudioCacheLoader, which is run here before anything is
        // queued.
        cache.changeCurrentFile("audio_cache.dat");
        Intent load = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        cache.queueDownload(queued);
        // The download job is taken but never run, so the item stays QUEUED with the progress set
        // next.
        next(FileDownloader.class);
        cache.setProgress(queued, 42);
        String queuedPath = cache.getFilePath(queued);

        // A screen-side map with one downloaded entry, saved under a screen's file name so that it
        // can be merged.
        AudioCacheMap screenMap = new AudioCacheMap(null);
        screenMap.setFilePath(old, "/sdcard/b.mp3");
        screenMap.setDownloaded(old, true);
        screenMap.setStatus(old, CacheItem.CacheState.DOWNLOADED);
        AudioCacheSaver.save(app, "Audio187354_cache.dat", screenMap);
        cache.mergeFile("Audio187354_cache.dat");
        Intent merge = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, merge).create().get().onHandleIntent(merge);
        // The merge deletes the screen's file, and the second mergeFile starts no loader, so the
        // file is taken in only once.
        waitFor(() -> !app.getFileStreamPath("Audio187354_cache.dat").exists());
        cache.mergeFile("Audio187354_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());

        // SAVE_CACHE starts AudioCacheSaver, whose run writes out the map that the restarted
        // service loads below.
        controller.withIntent(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)).startCommand(0, 1);
        Intent save = next(AudioCacheSaver.class);
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        idle();
        controller.destroy();
        // With the registration reset, the restarted service's changeCurrentFile must start a new
        // AudioCacheLoader, as next() asserts.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);

        startCacheService();
        cache.changeCurrentFile("audio_cache.dat");
        load = next(AudioCacheLoader.class);
        Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
        idle();
        // The queued item comes back with its state, its progress of 42 and its file path, still
        // not downloaded, and the merged entry stays cached with its state and path.
        CacheItem item = cache.getCacheItem(queued);
        assertEquals(CacheItem.CacheState.QUEUED, item.state);
        assertEquals(42, item.progress);
        assertEquals(queuedPath, item.fileName);
        assertFalse(item.downloaded);
        assertTrue(cache.isCached(old));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(old).state);
        assertEquals("/sdcard/b.mp3", cache.getFilePath(old));
    }
}
