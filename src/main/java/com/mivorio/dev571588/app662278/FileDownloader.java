/*
 * Downloads a URL to a local file on the IntentService worker thread, one queued intent at a time,
 * and reports the outcome through local DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED
 * broadcasts. onHandleIntent reads the job extras and calls downloadFile, which opens the
 * connection through HttpUtils and passes a fresh ProgressTracker as the download listener. Cancel
 * intents are handled in onStartCommand on the main thread before queuing, so the volatile flags
 * on the service and on the current tracker are the state the two threads share. Each broadcast
 * copies the extras of the intent that started the job, so receivers can match it to their
 * request.
 */
package com.mivorio.dev571588.app662278;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Listener for one download: it stores the total length HttpUtils reports, sizes chunks from
     * it, and turns each progress callback into a PROGRESS broadcast.
     */
    private final class ProgressTracker implements HttpUtils.DownloadListener {
        /**
         * Set from the main thread by onStartCommand or onDestroy while the worker thread reads it
         * in reportProgress.
         */
        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressTracker(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final int getChunkSize() {
            // A chunk is 5% of the total with a floor of 2097152 bytes: a 100,000,000-byte file
            // gives 5,000,000, while a 10,000,000-byte file gives 500,000 and so uses 2097152.
            // Before setTotalBytes runs the total is 0, which also yields 2097152.
            return Math.max((int) (this.totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // After a cancel, no more PROGRESS broadcasts are sent and only the flag is returned
            // to the caller.
            if (!this.cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction("com.mivorio.dev571588.app662278.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory("android.intent.category.DEFAULT");
                if (this.originalIntent != null) {
                    progressIntent.putExtras(this.originalIntent.getExtras());
                }
                progressIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", this.fromUri);
                progressIntent.putExtra("com.mivorio.dev571588.app662278.extra.PROGRESS_BYTES", progressBytes);
                progressIntent.putExtra("com.mivorio.dev571588.app662278.extra.TOTAL_BYTES", this.totalBytes);
                FileDownloader.this.broadcastManager.sendBroadcast(progressIntent);
            }
            return this.cancelled;
        }
    }

    /**
     * Assigned in onCreate, which runs before any intent is handled, so every broadcast path can
     * use it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Tracker of the download now running; replaced per job so that a cancel reaches the current
     * listener.
     */
    ProgressTracker progress;

    /**
     * These three fields are written on the worker thread and read by onStartCommand on the main
     * thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile String sourceUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the target file, or null when an argument is null or an IOException occurred (after
     * broadcasting ERROR). An existing file is returned untouched when overwrite is false.
     */
    private File downloadFile(String spec, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (spec == null || toPath == null) {
            return null;
        }
        File dest = new File(toPath);
        if (dest.isDirectory()) {
            String filename = URLUtil.guessFileName(spec, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            dest = new File(dest, filename);
        }
        // With overwrite false and the file already present, nothing is fetched and no DOWNLOADING
        // broadcast is sent.
        if (overwrite || !dest.exists()) {
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService("wifi")).createWifiLock(1, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in the finally block undoes
                    // the acquire no matter how often acquire was called.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch (UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }
                String absolutePath = dest.getAbsolutePath();
                Intent downloadingIntent = new Intent();
                downloadingIntent.setAction("com.mivorio.dev571588.app662278.FileDownloader.broadcast.DOWNLOADING");
                downloadingIntent.addCategory("android.intent.category.DEFAULT");
                if (originalIntent != null) {
                    downloadingIntent.putExtras(originalIntent.getExtras());
                }
                downloadingIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", spec);
                downloadingIntent.putExtra("com.mivorio.dev571588.app662278.extra.TO_PATH", absolutePath);
                this.broadcastManager.sendBroadcast(downloadingIntent);
                // The tracker gets its own copy of the intent and is published in the field before
                // the connection opens, so a cancel arriving mid-download finds it.
                this.progress = new ProgressTracker(spec, new Intent(originalIntent));
                ProgressTracker tracker = this.progress;
                if (spec == null) {
                    throw new IllegalArgumentException("spec cannot be null");
                }
                HttpURLConnection connection = HttpUtils.openConnection(spec, acceptHeader, null, 30000, 60000);
                if (connection != null) {
                    // Throwing FileNotFoundException, an IOException, routes a rejected content
                    // type into the catch below, which broadcasts ERROR with this message.
                    if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                        throw new FileNotFoundException("Unacceptable content-type.");
                    }
                    HttpUtils.downloadToFile(connection, dest, tracker);
                }
                return dest;
            } catch (IOException e) {
                e.printStackTrace();
                broadcastError(spec, e.getMessage(), originalIntent);
                return null;
            } finally {
                // isHeld guards the release because the acquire may have failed above.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return dest;
    }

    private void broadcastCancelled(String originalUri, Intent originalIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev571588.app662278.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            cancelledIntent.putExtras(originalIntent.getExtras());
        }
        cancelledIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", originalUri);
        this.broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * errorMessage comes from an exception message here and may be null.
     */
    private void broadcastError(String originalUri, String errorMessage, Intent originalIntent) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev571588.app662278.FileDownloader.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            errorIntent.putExtras(originalIntent.getExtras());
        }
        errorIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", originalUri);
        errorIntent.putExtra("com.mivorio.dev571588.app662278.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the job as cancelled so the running tracker stops broadcasting and reports the
        // cancel to its caller.
        this.cancelled = true;
        if (this.progress != null) {
            this.progress.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand and is no job.
        if ("com.mivorio.dev571588.app662278.FileDownloader.action.CANCEL".equals(intent.getAction()))
            return;
        // Reset for each job so a cancel aimed at an earlier download does not carry over to this
        // one.
        this.cancelled = false;
        this.sourceUri = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FROM_URI");
        // A timestamp of 0 means none was given, which turns off the staleness check in
        // onStartCommand.
        this.timestamp = intent.getLongExtra("com.mivorio.dev571588.app662278.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev571588.app662278.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev571588.app662278.extra.OVERWRITE", true);
        // Checked here so the caller gets an ERROR broadcast instead of the silent null
        // downloadFile would return.
        if (this.sourceUri == null || toPath == null) {
            broadcastError(this.sourceUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File downloadedFile = downloadFile(this.sourceUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        // Cancellation takes precedence: a cancelled job sends CANCELLED even if the file
        // finished, and one that failed with an IOException gets both ERROR and CANCELLED.
        if (this.cancelled) {
            broadcastCancelled(this.sourceUri, intent);
        } else if (downloadedFile != null) {
            String fromUri = this.sourceUri;
            String absolutePath = downloadedFile.getAbsolutePath();
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction("com.mivorio.dev571588.app662278.FileDownloader.broadcast.DOWNLOADED");
            downloadedIntent.addCategory("android.intent.category.DEFAULT");
            if (intent != null) {
                downloadedIntent.putExtras(intent.getExtras());
            }
            downloadedIntent.putExtra("com.mivorio.dev571588.app662278.extra.FROM_URI", fromUri);
            downloadedIntent.putExtra("com.mivorio.dev571588.app662278.extra.TO_PATH", absolutePath);
            this.broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev571588.app662278.FileDownloader.action.CANCEL")) {
                String uriToCancel = intent.getStringExtra("com.mivorio.dev571588.app662278.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.mivorio.dev571588.app662278.extra.TIMESTAMP", 0);
                // A cancel request older than the current download does not apply to it
                boolean notStale = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;
                // A null URI cancels whatever is running and an empty one cancels nothing;
                // otherwise the URI must match the current job and not be stale, e.g. a cancel
                // stamped 900 is ignored for a job stamped 1000, while 1000 or 0 applies.
                if (uriToCancel == null || (uriToCancel.length() > 0 && uriToCancel.equals(this.sourceUri) && notStale)) {
                    this.cancelled = true;
                    if (this.progress != null) {
                        this.progress.cancelled = true;
                    }
                }
            }
        }
        // Cancel intents are queued like any other; onHandleIntent then skips them.
        return super.onStartCommand(intent, flags, startId);
    }
}
