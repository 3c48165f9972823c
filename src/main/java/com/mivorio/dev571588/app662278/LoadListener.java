package com.mivorio.dev571588.app662278;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a live stream's Shoutcast status: execute(streamUrl). The stream's server answers
 * /7.html with "current,status,peak,max,unique,bitrate,song title" between html tags.
 */
final class LoadListener extends MetadataTask<String, TrackResult> {
    /** The status page could not be fetched. */
    static final int ERROR_NO_PAGE = -1;
    /** The page holds no status line. */
    static final int ERROR_NO_STATUS = -3;

    private static final int TIMEOUT_MILLIS = 15000;
    /** A status page is one short line; a server that sends its stream instead is cut off here. */
    private static final int MAX_PAGE_BYTES = 8192;

    /**
     * Receives the status on the main thread. When there is none, onError comes first with the
     * stream's URL and the reason, then onResult with TrackResult.empty().
     */
    interface ResultCallback {
        void onResult(TrackResult result);

        void onError(String url, int errorCode);
    }

    private final ResultCallback callback;
    private String url;
    private int errorCode;

    LoadListener(ResultCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            page = fetch(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html"));
        } catch (IOException e) {
            e.printStackTrace();
            errorCode = ERROR_NO_PAGE;
            return null;
        }
        TrackResult result = parse(page);
        if (result == null) {
            errorCode = ERROR_NO_STATUS;
        }
        return result;
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (result == null) {
            callback.onError(url, errorCode);
            result = TrackResult.empty();
        }
        callback.onResult(result);
    }

    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // Shoutcast servers send a player their stream, and a browser the page
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while (bytes.size() < MAX_PAGE_BYTES && (n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /** The status line of the page, with its tags taken out, or null when it has none. */
    private static TrackResult parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            return new TrackResult(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
