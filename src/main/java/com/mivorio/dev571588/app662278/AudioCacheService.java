/*
 * Runs an Android service that keeps an audio download cache: a map from URLs to downloaded files,
 * persisted under a cache file name. Requests arrive as start commands or through the CacheClient
 * methods, and the work is handed to separate services (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater). Their results come back as local broadcasts to four inner
 * receivers, which update the current map and rebroadcast AudioCache events to the app. Each
 * status change stamps lastChangeTime, and a save starts when that is newer than the last
 * completed save, for example when the last active download ends or the service is destroyed. Maps
 * reach the saver through a static registry keyed by cache file name, and merged load results are
 * read from it. A foreground notification shows download progress while downloads are active.
 */
package com.mivorio.dev571588.app662278;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheClient mostly by delegating per-key reads and writes to cacheMap; bound clients
 * reach this instance through the binder returned by onBind.
 */
public class AudioCacheService extends Service implements CacheClient
{
    /**
     * In-process broadcaster used both to receive results from the worker services and to send
     * AudioCache events; it is set in onCreate, so no broadcast helper may run before that.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Optional listener; cacheStatusListener forwards each status change to it after broadcasting,
     * when it is non-null.
     */
    private CacheClient.StatusListener statusListener;
    /**
     * Name of the cache file the current map belongs to; empty until a file is chosen, and used as
     * the default file for SAVE_CACHE and LOAD_CACHE.
     */
    private String currentFileName = "";
    /**
     * savingFileName and loadingFileName name the file with a save or load in flight and are reset
     * to empty when its result arrives, so a second request for the same file is ignored
     * meanwhile; queuedFileName names a file to load once the pending save ends. Only
     * queuedFileName is initialised here; the other two stay null until onCreate sets them to
     * empty.
     */
    private String savingFileName, loadingFileName, queuedFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Millisecond timestamps compared by hasChangedSinceSave: lastChangeTime is stamped on every
     * status change and every applied load, lastSaveTime only when a save completes.
     */
    private long lastSaveTime, lastChangeTime;
    /**
     * Taken when the save request is sent, not when its result arrives.
     */
    private long saveStartTime;
    /**
     * Static registry from cache file name to map, shared by every instance of this service in the
     * process and created on first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * URLs whose download this service started or saw begin; set back to null whenever it becomes
     * empty, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Downloads started by downloadAudio and not yet finished; when a terminal broadcast takes it
     * to zero or below it is clamped to zero, unsaved changes are saved and the foreground
     * notification is removed.
     */
    private int activeDownloads;

    /**
     * Turns the map's delete result into a DELETED broadcast on success, or an ERROR broadcast
     * naming the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String url, String path, boolean status) {
            if (status)
                broadcastDeleted(url, path);
            else
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Declared after deleteListener, so field initialisation hands the map a listener that is
     * already assigned. It is replaced by setCurrentFile and by merge-and-delete loads and set to
     * null in onDestroy, which is why the CacheClient methods check it before use.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);

    /**
     * Receives every status change of the current map: stamps lastChangeTime so the next
     * saveIfChanged writes, broadcasts STATUS_CHANGE with the key and the state's name, then
     * forwards to statusListener.
     */
    private CacheClient.StatusListener cacheStatusListener = new CacheClient.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev571588.app662278.AudioCache.broadcast.STATUS_CHANGE");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra("com.mivorio.dev571588.app662278.extra.STATUS", status.name());
            broadcast.putExtra("com.mivorio.dev571588.app662278.extra.FILE", key);
            broadcastManager.sendBroadcast(broadcast);
            if (statusListener != null)
                statusListener.onStatusChanged(key, status);
        }
    };

    /**
     * Stores map under filename, or removes the entry when map is null; a null or empty name is
     * ignored. Together these keep null keys and values out of the ConcurrentHashMap, which
     * rejects both.
     */
    public static void registerCacheMap(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (map != null)
                    cacheMaps.put(filename, map);
                else
                    cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any registration, or for a name never
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (filename != null && filename.length() > 0) {
            if (cacheMaps != null)
                result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Starts a save of the current map to currentFileName only when a status changed after the
     * last completed save; startSaving still drops it for an empty name or a save of that file
     * already in flight.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            System.currentTimeMillis();
            startSaving(currentFileName, cacheMap);
        }
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message; used for saver and loader
     * failures and for download errors that carry no text.
     */
    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev571588.app662278.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev571588.app662278.extra.FILE", "");
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Sends an ERROR broadcast carrying the URL and the message text.
     */
    final void broadcastErrorMessage(String url, String error) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev571588.app662278.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE", error);
        broadcast.putExtra("com.mivorio.dev571588.app662278.extra.FILE", url);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Records in the service's private preferences that fileName is gone, under notfound_ plus the
     * name; mergeFile reads the same key to skip that file later. apply updates the in-memory
     * preferences at once and writes to disk in the background.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Hands a save of map to AudioCacheSaver. The intent carries only the file name, so the map is
     * first registered under that name, where getCacheMap can find it. Nothing happens for a null
     * or empty name, a null map, or a name that already has a save in flight;
     * AudioCacheSaverReceiver resets savingFileName when the result comes back.
     */
    private void startSaving(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, map);
            intent.putExtra("com.mivorio.dev571588.app662278.extra.FILENAME", fileName);
            savingFileName = fileName;
            saveStartTime = System.currentTimeMillis();
            // From Android O on, services started while the app may be in the background have to
            // be started as foreground services.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                startForegroundService(intent);
            else
                startService(intent);
        }
    }

    /**
     * Makes filename the current cache file. If a map is already registered for it, that map is
     * reused, given this service's listeners and, with migrateCache, merged with the current map's
     * entries. Otherwise a fresh map is built, optionally seeded from the previous one by
     * mergeFrom, registered, and a load of the file from disk is requested.
     */
    private void setCurrentFile(String filename, boolean migrateCache) {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(deleteListener);
            if (migrateCache && previous != null)
                cacheMap.mergeFrom(previous);
            // A new map gets only the delete listener from its constructor, so the status listener
            // is attached here before it is registered and loaded.
            cacheMap.statusListener = cacheStatusListener;
            registerCacheMap(filename, cacheMap);
            loadFile(filename);
        } else {
            map.deleteListener = deleteListener;
            map.statusListener = cacheStatusListener;
            // The current map is merged in only when it is a different object from the registered
            // one.
            if (migrateCache) {
                if (cacheMap != null && map != cacheMap)
                    map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFileName = filename;
    }
    
    /**
     * True when a status changed after the start of the last completed save. Example: a save
     * starts at 1000 ms, a download finishes at 1500 ms and SAVED arrives at 2000 ms; lastSaveTime
     * becomes 1000, still below 1500, so the next saveIfChanged writes again.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once on the audio_cache channel created in onCreate and then reused, so every progress
     * update rewrites the same notification; setOnlyAlertOnce keeps those updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves the current map under filename, with the same guards as startSaving.
     */
    private void saveFile(String filename) {
        startSaving(filename, cacheMap);
    }

    /**
     * Asks AudioCacheLoader to read filename, with the result going to AudioCacheLoaderReceiver. A
     * null or empty name, or one already loading, is ignored; a queued entry for the same name is
     * dropped because its load is now running.
     */
    final void loadFile(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev571588.app662278.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(intent);
            if (filename.equals(queuedFileName))
                queuedFileName = "";
        }
    }

    /**
     * The set is created on first use because it is reset to null whenever emptied; adding a URL
     * already present changes nothing.
     */
    private void addPendingDownload(String url) {
        if (pendingDownloads == null)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * False for a null URL or when no download is pending.
     */
    final boolean isPendingDownload(String url) {
        return pendingDownloads != null && url != null && pendingDownloads.contains(url);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the broadcast manager, the notification channel, the current map and the four result
     * receivers. Each receiver is created and registered only while its field is still null, and
     * registering the saver and loader receivers resets their in-flight file names to empty.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the id audio_cache has to match
        // getNotificationBuilder. Low importance with lights, vibration and badge off keeps the
        // download notification quiet, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is replaced too, so the status listener below is set on a map
        // created by this service.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(deleteListener);

        cacheMap.statusListener = cacheStatusListener;

        // Downloader broadcasts for a started, progressing, finished, cancelled and failed
        // download.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev571588.app662278.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev571588.app662278.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev571588.app662278.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev571588.app662278.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                broadcastManager.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev571588.app662278.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev571588.app662278.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev571588.app662278.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev571588.app662278.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev571588.app662278.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev571588.app662278.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev571588.app662278.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev571588.app662278.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent must carry an action; an unrecognised action does nothing.
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev571588.app662278.AudioCache.action.START")) {
            // nothing to do, the service only needs to be running
        } else if (action.equals("com.mivorio.dev571588.app662278.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file. With ONLY_IF_CHANGED
            // set, the save is skipped unless a status changed after the last completed save.
            String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            if (!intent.getBooleanExtra("com.mivorio.dev571588.app662278.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
                saveFile(filename);
        } else if (action.equals("com.mivorio.dev571588.app662278.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to the current file name as SAVE_CACHE.
            String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            loadFile(filename);
        } else if (action.equals("com.mivorio.dev571588.app662278.AudioCache.action.SET_ITEM")) {
            // not handled here
        } else if (action.equals("com.mivorio.dev571588.app662278.AudioCache.action.DOWNLOAD")) {
            // OVERWRITE and AUTOPLAY default to false when absent, and the autoplay intent may be
            // null.
            downloadAudio(intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FROM_URI"),
                    intent.getBooleanExtra("com.mivorio.dev571588.app662278.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false),
                    (PendingIntent)intent.getParcelableExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.mivorio.dev571588.app662278.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FROM_URI"));
        }
        // With START_NOT_STICKY, a killed service is not recreated until a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all of
        // them have unbound.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Unregisters the four receivers first, so no result handler runs while the service is being
     * torn down, then saves and releases the current map.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Has to run before cacheMap is set to null below, because it passes that field to
        // startSaving.
        saveIfChanged();

        // The map can stay in the static registry after the service is gone; detaching the
        // listeners stops it from calling back into this destroyed instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Handles the five FileDownloader broadcasts. A broadcast is acted on when its cache file name
     * equals currentFileName or the current map tracks its URL; in addition, a finished download
     * for another cache file is handed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFileName = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.AUDIO_CACHE_FILENAME");
            // Downloads requested for an earlier cache file carry that file's name, which tells
            // them apart from downloads of the current file.
            boolean isCurrentFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);

            if ("com.mivorio.dev571588.app662278.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.TO_PATH");
                        cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADING);
                        // The set ignores duplicates, so a URL already added by downloadAudio
                        // stays a single entry.
                        addPendingDownload(from);
                        broadcastDownloading(from, to);
                    }
                }
            }
            if ("com.mivorio.dev571588.app662278.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(from)) {
                        String to = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.TO_PATH");
                        cacheMap.setDownloaded(from, true);
                        cacheMap.setStatus(from, CacheItem.CacheState.DOWNLOADED);

                        // The autoplay intent is fired only when the broadcast has AUTOPLAY true;
                        // a cancelled PendingIntent is ignored.
                        if (intent.getBooleanExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // status is false for a download of another file that is not pending here,
                        // so a download this service never counted does not lower activeDownloads.
                        boolean status = true;
                        if (!isCurrentFile && !isPendingDownload(from))
                            status = false;
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(from, to);

                        // Example: two downloads started leave the counter at 2; the first
                        // DOWNLOADED brings it to 1 and the second to 0, which triggers
                        // saveIfChanged and removes the foreground notification.
                        if (status) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // the download belongs to another cache file, let the updater record it there
                    if (!isCurrentFile) {
                        // Needs the cache file name, URL and destination path. All original extras
                        // are copied first so AUTOPLAY and AUTOPLAY_INTENT come along, and the
                        // three named extras set afterwards replace any copies of the same keys.
                        String to = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.TO_PATH");
                        if (audioCacheFileName != null && !audioCacheFileName.isEmpty() &&
                                from != null && !from.isEmpty() && to != null && !to.isEmpty()) {
                            Intent updaterIntent = new Intent("com.mivorio.dev571588.app662278.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.mivorio.dev571588.app662278.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                            updaterIntent.putExtra("com.mivorio.dev571588.app662278.extra.KEY", from);
                            updaterIntent.putExtra("com.mivorio.dev571588.app662278.extra.PATH", to);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                startForegroundService(updaterIntent);
                            else
                                startService(updaterIntent);
                        }
                    }
                }
            }

            // Only updates the shared notification with the file name and byte counts; no cache
            // state changes.
            if ("com.mivorio.dev571588.app662278.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(from)) {
                        long downloaded = intent.getLongExtra("com.mivorio.dev571588.app662278.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.mivorio.dev571588.app662278.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.TO_PATH");
                        // Reduces the destination path to its last segment: /cache/a.mp3 gives
                        // a.mp3, a path with only backslashes such as dir\b.mp3 gives b.mp3, and a
                        // path without separators is shown whole.
                        String filename = "";
                        if (path != null) {
                            filename = path;
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0)
                                pos = filename.lastIndexOf('\\');
                            if (pos >= 0)
                                filename = filename.substring(pos + 1);
                        }
                        android.app.Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)downloaded, false)
                                .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            // The URL is marked CANCELLED; the pending set and counter change only for the current
            // file or a pending URL, with the same save and foreground stop when the count reaches
            // zero.
            if ("com.mivorio.dev571588.app662278.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(from)) {
                        cacheMap.setStatus(from, CacheItem.CacheState.CANCELLED);
                        if (isCurrentFile || isPendingDownload(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            // Uses the downloader's message when there is one, otherwise a bare ERROR broadcast;
            // the counter is handled as for CANCELLED.
            if ("com.mivorio.dev571588.app662278.FileDownloader.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FROM_URI");
                if (from != null && from.length() > 0) {
                    if (isCurrentFile || cacheMap.isTracked(from)) {
                        cacheMap.setStatus(from, CacheItem.CacheState.ERROR);

                        String error = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            broadcastErrorMessage(from, error);
                        } else
                            broadcastError();
                        if (isCurrentFile || isPendingDownload(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty())
                                    pendingDownloads = null;
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for the name in savingFileName. Each outcome resets savingFileName so
     * another save can start, then starts the load of any queued file.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Recording the time the save started makes hasChangedSinceSave false unless
                    // a status changed after that.
                    lastSaveTime = saveStartTime;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
            // unsaved.
            if ("com.mivorio.dev571588.app662278.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }

            // As with cancellation, a failed save leaves the data counted as changed for the next
            // saveIfChanged.
            if ("com.mivorio.dev571588.app662278.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (queuedFileName != null && queuedFileName.length() > 0) {
                        loadFile(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. A normal load of the current file is adopted through setCurrentFile;
     * a merge-and-delete load, requested by mergeFile, folds another file's entries into the
     * current map and then removes that file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean status = false;
            String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev571588.app662278.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename.length() > 0) {
                            if (!filename.equals(currentFileName)) {
                                // The loaded map is looked up in the static registry under the
                                // loaded file's name; without an entry there, nothing is merged
                                // and no LOADED broadcast is sent.
                                AudioCacheMap loadedMap = getCacheMap(filename);
                                if (loadedMap != null) {
                                    if (loadedMap != null) {
                                        loadedMap.deleteListener = deleteListener;
                                        loadedMap.statusListener = cacheStatusListener;
                                        // The current map's entries go into the loaded map, which
                                        // then becomes current and is registered under the current
                                        // file name, so later saves write it as the current file.
                                        if (loadedMap != cacheMap && cacheMap != null)
                                            loadedMap.mergeFrom(cacheMap);
                                        cacheMap = loadedMap;
                                        registerCacheMap(currentFileName, cacheMap);
                                    }

                                    // the merged file is no longer needed
                                    File file = getFileStreamPath(filename);
                                    String filepath = file.getAbsolutePath();
                                    if (file.exists()) {
                                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                                            @Override
                                            public void onResult(boolean status) {
                                            }
                                        }).execute(filepath);
                                    }
                                    markNotFound(AudioCacheService.this, filename);

                                    if (filename.length() > 0) {
                                        if (cacheMaps != null)
                                            cacheMaps.remove(filename);
                                    }

                                    status = true;
                                }
                            }
                        }
                        // Stamping lastChangeTime counts the merged map as unsaved, so the next
                        // saveIfChanged writes it.
                        if (status) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A plain load is applied only while its file is still current; a result
                        // for a file switched away from in the meantime is not applied.
                        if (filename.equals(currentFileName)) {
                            // With migrateCache true, entries in the map used while the load ran
                            // are merged into the map registered for the file, unless both are the
                            // same object.
                            setCurrentFile(filename, true);
                            if (filename.equals(queuedFileName))
                                queuedFileName = "";
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFileName = "";
                        }
                    }
                }
            }
            if ("com.mivorio.dev571588.app662278.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            // For a merge-and-delete load the missing file is flagged so mergeFile skips it later;
            // for a normal load only the in-flight load of that name reports an error.
            if ("com.mivorio.dev571588.app662278.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FILENAME");

                if (intent.getBooleanExtra("com.mivorio.dev571588.app662278.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
            // Errors during a merge-and-delete load send nothing and set no flag, so mergeFile may
            // request that file again.
            if ("com.mivorio.dev571588.app662278.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FILENAME");

                if (!intent.getBooleanExtra("com.mivorio.dev571588.app662278.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater, which records downloads into a cache file other than
     * the current one. Every action needs a non-empty KEY; the pending set and counter change only
     * when that URL is pending here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev571588.app662278.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.KEY");
                if (from == null || from.length() <= 0)
                    return;
                String to = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.PATH");

                // Fires the autoplay intent when the result asks for it; a cancelled PendingIntent
                // is ignored.
                if (intent.getBooleanExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", false)) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                }

                // DOWNLOADED is broadcast in both branches; only a pending URL also lowers the
                // counter and may trigger the save and the foreground stop.
                if (isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    broadcastDownloaded(from, to);
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    broadcastDownloaded(from, to);
                }
            }

            if ("com.mivorio.dev571588.app662278.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.KEY");
                if (from == null || from.length() <= 0)
                    return;

                if (isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }

            if ("com.mivorio.dev571588.app662278.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String from = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.KEY");
                if (from == null || from.length() <= 0)
                    return;

                if (isPendingDownload(from)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(from);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * The CacheClient setters forward to the current map and do nothing once onDestroy has cleared
     * it.
     */
    @Override
    public void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null)
            cacheMap.setStatus(key, status);
    }

    @Override
    public void setDownloaded(String key, boolean downloaded) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, downloaded);
    }

    @Override
    public void setProgress(String key, int progress) {
        if (cacheMap != null)
            cacheMap.setProgress(key, progress);
    }

    /**
     * Requests a merge-and-delete load of fileName unless it is the current file or preferences
     * flag it as not found; the result arrives in AudioCacheLoaderReceiver. fileName must be
     * non-null. loadingFileName is left alone, so a merge can run alongside a normal load.
     */
    @Override
    public void mergeFile(String fileName) {
        if (fileName.length() > 0) {
            boolean skipLoad = false;
            String IGNORE_FILENAME = "notfound_";
            if (fileName.length() > 0) {
                SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (prefs != null)
                    skipLoad = prefs.getBoolean(IGNORE_FILENAME + fileName, false);
            }
            if (!skipLoad && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.mivorio.dev571588.app662278.extra.FILENAME", fileName);
                intent.putExtra("com.mivorio.dev571588.app662278.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the current cache file; fileName must be non-null, and an empty or unchanged name
     * does nothing. When no file was current, the entries gathered so far move into the new file's
     * map. Otherwise the current map is registered and saved under the old name first, and the new
     * file starts from its own map without migration. With no current map, the switch happens
     * without a save.
     */
    @Override
    public void changeCurrentFile(final String fileName) {
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName))
                    return;

                if (currentFileName == null || currentFileName.length() <= 0) {
                    setCurrentFile(fileName, true);
                    return;
                }
                registerCacheMap(currentFileName, cacheMap);
                saveFile(currentFileName);
            }
            setCurrentFile(fileName, false);
        }
    }

    /**
     * Returns true when the URL is already pending, already cached with its file present (after
     * broadcasting ALREADY_IN_CACHE and firing autoplay), or when a download was started. Returns
     * false for a null or empty URL, no current map, or when CacheSettings disallows downloads. A
     * cached entry whose file is missing, or overwrite true, starts a new download.
     */
    @Override
    public boolean downloadAudio(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(url))
            return true;

        if (cacheMap != null && url != null && url.length() > 0) {
            if (!overwrite && cacheMap.isCached(url)) {
                String filePath = cacheMap.getFilePath(url);
                if (new File(filePath).exists()) {
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.mivorio.dev571588.app662278.AudioCache.broadcast.ALREADY_IN_CACHE");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", url);
                    broadcast.putExtra("com.mivorio.dev571588.app662278.extra.TO_PATH", filePath);
                    broadcastManager.sendBroadcast(broadcast);
                    if (autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            // ignore
                        }
                    }
                    return true;
                }
            }

            if (CacheSettings.isDownloadAllowed()) {
                android.app.Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The counter is raised only for a download that is started. The terminal
                // broadcasts for this URL bring it back down.
                ++activeDownloads;
                // The service enters the foreground before the downloader is started, using the
                // same notification id that later progress updates rewrite.
                startForeground(R.id.audio_download_notification, notification);
                cacheMap.setStatus(url, CacheItem.CacheState.QUEUED);
                // The cache directory is created before the file path is generated and stored, so
                // the downloader has a place to write.
                File dir = new File(cacheMap.getDirectory());
                dir.mkdirs();
                String filePath = cacheMap.generateFilePath(url);
                cacheMap.setFilePath(url, filePath);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev571588.app662278.extra.TO_PATH", cacheMap.getFilePath(url));
                intent.putExtra("com.mivorio.dev571588.app662278.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY", autoplay);
                // FileDownloaderReceiver compares AUDIO_CACHE_FILENAME in the downloader's
                // broadcasts with currentFileName to tell current downloads from those of an
                // earlier file.
                intent.putExtra("com.mivorio.dev571588.app662278.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev571588.app662278.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                    intent.putExtra("com.mivorio.dev571588.app662278.extra.AUTOPLAY_INTENT", autoplayIntent);
                intent.putExtra("com.mivorio.dev571588.app662278.extra.OVERWRITE", overwrite);
                ArrayList<String> unacceptableMimetypes = new ArrayList<String>();
                unacceptableMimetypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev571588.app662278.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimetypes);
                startService(intent);
                // Once pending, repeated requests for the URL return true at the top without
                // starting a second download.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean queueDownload(String url) {
        // Starts a plain download without overwrite or autoplay and returns what downloadAudio
        // returns.
        return downloadAudio(url, false, false, null);
    }

    /**
     * A cancel is sent only for a URL in QUEUED or DOWNLOADING state; the state and counter change
     * later, when the downloader's CANCELLED broadcast arrives.
     */
    @Override
    public void cancelDownload(String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            CacheItem.CacheState status = cacheMap.getStatus(url);
            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.mivorio.dev571588.app662278.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", url);
                intent.putExtra("com.mivorio.dev571588.app662278.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev571588.app662278.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever downloads are allowed and the URL is cached, including when the file
     * is already gone or the path is empty, and false otherwise. An existing file is deleted in
     * the background and the outcome is reported by broadcast.
     */
    @Override
    public boolean deleteCachedFile(final String url) {
        if (cacheMap != null && url != null && url.length() > 0) {
            if (CacheSettings.isDownloadAllowed() && cacheMap.isCached(url)) {
                final String filePath = cacheMap.getFilePath(url);
                if (filePath != null && filePath.length() > 0) {
                    File file = new File(filePath);
                    if (file.exists()) {
                        new AsyncFileDeleter(new AsyncFileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean status) {
                                if (status) {
                                    // The callback runs later, and onDestroy may have cleared
                                    // cacheMap by then.
                                    if (cacheMap != null) {
                                        cacheMap.setDownloaded(url, false);
                                        cacheMap.setStatus(url, CacheItem.CacheState.READY);
                                    }
                                    broadcastDeleted(url, filePath);
                                } else {
                                    broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, filePath));
                                }
                            }
                        }).execute(filePath);
                        return true;
                    }
                    // The file is already missing, so the entry is reset at once without a delete.
                    cacheMap.setDownloaded(url, false);
                    cacheMap.setStatus(url, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The read methods fall back to an empty item, false or an empty path when there is no current
     * map.
     */
    @Override
    public CacheItem getCacheItem(String key) {
        if (cacheMap != null)
            return cacheMap.getCacheItem(key);
        return CacheItem.empty();
    }

    @Override
    public boolean isTracked(String key) {
        if (cacheMap != null)
            return cacheMap.isTracked(key);
        return false;
    }

    @Override
    public boolean isCached(String key) {
        if (cacheMap != null)
            return cacheMap.isCached(key);
        return false;
    }

    @Override
    public String getFilePath(String key) {
        if (cacheMap != null)
            return cacheMap.getFilePath(key);
        return "";
    }

    /**
     * The broadcast helpers all go through the local broadcast manager with the default category,
     * so only receivers in this process see them; download events carry the URL and destination
     * path, load, save and cancel events the cache file name.
     */
    final void broadcastDownloading(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev571588.app662278.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", from);
        broadcast.putExtra("com.mivorio.dev571588.app662278.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev571588.app662278.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", from);
        broadcast.putExtra("com.mivorio.dev571588.app662278.extra.TO_PATH", to);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastDeleted(String url, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev571588.app662278.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", url);
        broadcast.putExtra("com.mivorio.dev571588.app662278.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev571588.app662278.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev571588.app662278.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    final void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev571588.app662278.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev571588.app662278.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Used for both cancelled saves and cancelled loads; only the file name is sent, not which of
     * the two it was.
     */
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev571588.app662278.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.mivorio.dev571588.app662278.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(broadcast);
    }
}
