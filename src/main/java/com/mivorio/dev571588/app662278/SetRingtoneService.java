/*
 * For each intent, it reads the item, asset folder and ringtone type, opens the source, and picks
 * the target folder from the type. On Android Q and later it inserts the MediaStore row first and
 * writes into the stream MediaStore returns. On earlier versions it writes the file into the
 * public folder itself, then replaces any row for that path. The request counts as a success only
 * if a row uri comes back and is set as the default; every request ends with exactly one
 * broadcast.
 */
package com.mivorio.dev571588.app662278;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Sets a track as the ringtone, notification sound or alarm sound, one request at a time on the
 * worker thread: it copies the track to the shared Ringtones, Notifications or Alarms folder,
 * registered in MediaStore, and makes the copy the default of its type. The screens check
 * storage, telephony and permissions first; the outcome is a RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The prefix keeps these extras and actions apart from those of other components.
     */
    private static final String PREFIX = "com.mivorio.dev571588.app662278.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type extra, the track becomes the phone ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless a row is inserted and made the default, so any exception or null uri
        // reports failure.
        String result = BROADCAST_ERROR;
        InputStream in = null;

        try {
            // Any type other than alarm or notification goes to the Ringtones folder.
            String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            // The name is the last segment of the item's uri, so "sounds/bell.mp3" gives
            // "bell.mp3"; it names the copy and is used to guess the MIME type.
            String name = new File(item.uri).getName();
            in = open(item, folder);
            ContentResolver resolver = getContentResolver();
            Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            Uri uri;

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The guess goes by the file extension and is null when the extension is unknown.
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // MediaStore names the file and hands out the stream to write it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The folder is given relative to shared storage, such as "Ringtones".
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = resolver.insert(table, values);
                copy(in, resolver.openOutputStream(uri));
            } else {
                // Before Q, the file is written straight into the public folder, and the DATA
                // column points MediaStore at it.
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                // If the folder cannot be made, FileOutputStream throws and the request ends as
                // ERROR.
                dir.mkdirs();
                copy(in, new FileOutputStream(file));
                // A copy set before is registered afresh rather than twice.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                uri = resolver.insert(table, values);
            }
            // A null uri from insert leaves the result as ERROR.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (IOException | RuntimeException e) {
            // A missing item extra also ends up here, as a NullPointerException, so the ERROR
            // broadcast still goes out.
            e.printStackTrace();
        } finally {
            // in is null when open failed; after a successful copy, it has already been closed
            // once.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
        Intent broadcast = new Intent(result);
        // Receivers' filters must list the default category, since every category of an intent has
        // to appear in a filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The broadcast carries only its action and reaches receivers in this app's process only.
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    /** The bundled asset at folder/uri, the track's cached copy, or its URL. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        // Asset paths join folder and uri: folder "sounds" and uri "bell.mp3" give
        // "sounds/bell.mp3", while a null or empty folder gives "bell.mp3".
        if (item.isAsset()) {
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE_NAME);
        // A cached copy is preferred, so a downloaded track is not fetched again over the network.
        if (cache != null && cache.isCached(item.uri)) {
            return new FileInputStream(cache.getFilePath(item.uri));
        }
        // Any other uri is opened as a URL; one that is not a valid URL throws
        // MalformedURLException, an IOException caught by the caller.
        return new URL(item.uri).openStream();
    }

    /**
     * Closes both streams even when reading or writing fails, so callers need not close the output
     * stream.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream, and n may be less than the buffer size, so only n
            // bytes are written.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
