package com.mivorio.dev571588.app662278;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * HTTP downloads for FileDownloader.
 */
public final class HttpUtils {
    /**
     * Told the length (-1 when unknown), then asked to report the bytes so far every chunk and at
     * the end; a report that returns true aborts the download.
     */
    public interface DownloadListener {
        int getChunkSize();

        void setTotalBytes(long totalBytes);

        boolean reportProgress(long bytesSoFar);
    }

    private HttpUtils() {
    }

    /** Never returns null: a URL that cannot be opened throws. */
    public static HttpURLConnection openConnection(String url, String acceptHeader, Map<String, String> headers, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        if (acceptHeader != null)
            connection.setRequestProperty("Accept", acceptHeader);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet())
                connection.setRequestProperty(header.getKey(), header.getValue());
        }
        return connection;
    }

    /** Compares the response's content type, without its parameters, with the given types. */
    public static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
        String type = connection.getContentType();
        if (type == null)
            return false;
        int pos = type.indexOf(';');
        if (pos >= 0)
            type = type.substring(0, pos);
        return mimeTypes.contains(type.trim().toLowerCase(Locale.US));
    }

    /**
     * Writes the response into a file beside dest and renames it to dest when complete, so dest
     * never holds part of a download. An aborted or failed download leaves nothing behind.
     */
    public static void downloadToFile(HttpURLConnection connection, File dest, DownloadListener listener) throws IOException {
        File part = new File(dest.getPath() + ".part");
        try {
            InputStream in = connection.getInputStream();
            try (OutputStream out = new FileOutputStream(part)) {
                listener.setTotalBytes(connection.getContentLength());
                byte[] buffer = new byte[8192];
                long bytes = 0, nextReport = listener.getChunkSize();
                for (int count; (count = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    if (bytes >= nextReport) {
                        if (listener.reportProgress(bytes))
                            return;
                        nextReport = bytes + listener.getChunkSize();
                    }
                }
                if (listener.reportProgress(bytes))
                    return;
            } finally {
                in.close();
            }
            if (!part.renameTo(dest))
                throw new IOException("Unable to rename " + part + " to " + dest);
        } finally {
            part.delete();
            connection.disconnect();
        }
    }
}
