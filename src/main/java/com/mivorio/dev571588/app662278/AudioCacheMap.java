package com.mivorio.dev571588.app662278;

import android.os.Environment;
import android.webkit.URLUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, by key (a track's URL). Every change that should persist is
 * reported to statusListener. The methods are synchronized, since the screens' sync tasks and the
 * loader and saver use a map off the main thread.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleted(String url, String path, boolean status);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public CacheClient.StatusListener statusListener;
    public DeleteListener deleteListener;

    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key, CacheItem item) {
        if (statusListener != null)
            statusListener.onStatusChanged(key, item.state);
    }

    public synchronized void setStatus(String key, CacheItem.CacheState status) {
        CacheItem item = item(key);
        item.state = status;
        changed(key, item);
    }

    public synchronized CacheItem.CacheState getStatus(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setDownloaded(String key, boolean downloaded) {
        CacheItem item = item(key);
        item.downloaded = downloaded;
        changed(key, item);
    }

    public synchronized void setProgress(String key, int progress) {
        CacheItem item = item(key);
        item.progress = progress;
        changed(key, item);
    }

    public synchronized void setFilePath(String url, String path) {
        CacheItem item = item(url);
        item.fileName = path;
        changed(url, item);
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /**
     * A tracked key gives its copy's path. Anything else is taken for a path already: the screens
     * pass an item's fileName here.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.fileName : key;
    }

    public synchronized CacheItem getCacheItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    /** The same path for the same URL, named after the URL's file. */
    public String generateFilePath(String url) {
        String name = Integer.toHexString(url.hashCode()) + "_" + URLUtil.guessFileName(url, null, null);
        return new File(getDirectory(), name).getPath();
    }

    /** The app's own directory on shared storage, which needs no permission. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev571588.app662278/files/audio_cache").getPath();
    }

    /** Takes in the other map's entries; where both hold a key, the other map's entry wins. */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> entries;
        synchronized (other) {
            entries = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(entries);
        }
    }

    /** The file format: the entry count, then per entry key, path, downloaded, state and progress. */
    public synchronized void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.fileName);
            out.writeBoolean(item.downloaded);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    public synchronized void readFrom(DataInputStream in) throws IOException {
        for (int count = in.readInt(); count > 0; count--) {
            CacheItem item = item(in.readUTF());
            item.fileName = in.readUTF();
            item.downloaded = in.readBoolean();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
        }
    }
}
