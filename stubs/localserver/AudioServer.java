package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote hosts the playlists name (remote audio files, live streams and their
 * Shoutcast status pages), which can't be had here. It serves on localhost only:
 * <ul>
 * <li>{@code /files/PATH}: the file PATH under its root, with a content type from the name;</li>
 * <li>{@code /stream/PATH}: a live stream that sends the file PATH over and over until the listener
 * goes; the file's name is the stream's song title;</li>
 * <li>{@code /7.html}: the Shoutcast status line of its own streams:
 * {@code current,status,peak,max,unique,bitrate,song title}.</li>
 * </ul>
 */
public final class AudioServer {
    /** The port that the shipped playlists name. */
    public static final int DEFAULT_PORT = 8765;
    public static final int MAX_LISTENERS = 32;
    public static final int BITRATE = 128;

    private final File root;
    private final HttpServer server;
    private final Set<String> uniqueListeners = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private String songTitle = "";

    /** Serves the files under root on localhost at port, or at a free port when port is 0. */
    public AudioServer(File root, int port) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "AudioServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/files/", this::serveFile);
        server.createContext("/stream/", this::serveStream);
        server.createContext("/7.html", this::serveStatus);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The address of a path on this server, such as "/files/a.mp3". */
    public String url(String path) {
        return "http://localhost:" + getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    private File fileOf(HttpExchange exchange, String prefix) {
        File file = new File(root, exchange.getRequestURI().getPath().substring(prefix.length()));
        return file.isFile() && file.toPath().normalize().startsWith(root.toPath().normalize()) ? file : null;
    }

    private static String contentType(File file) {
        String name = file.getName().toLowerCase();
        if (name.endsWith(".mp3")) return "audio/mpeg";
        if (name.endsWith(".ogg")) return "audio/ogg";
        if (name.endsWith(".wav")) return "audio/wav";
        if (name.endsWith(".html") || name.endsWith(".htm")) return "text/html";
        return "application/octet-stream";
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        File file = fileOf(exchange, "/files/");
        if (file == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, contentType(file), Files.readAllBytes(file.toPath()));
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        File file = fileOf(exchange, "/stream/");
        if (file == null) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] audio = Files.readAllBytes(file.toPath());
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            songTitle = file.getName();
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(file));
        exchange.sendResponseHeaders(200, 0);
        try (OutputStream out = exchange.getResponseBody()) {
            while (true) {
                out.write(audio);
                out.flush();
            }
        } catch (IOException listenerLeft) {
            // The listener closed the stream.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
            exchange.close();
        }
    }

    private void serveStatus(HttpExchange exchange) throws IOException {
        String line;
        synchronized (this) {
            line = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + uniqueListeners.size()
                    + "," + BITRATE + "," + songTitle;
        }
        send(exchange, 200, "text/html", ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(code, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) {
                out.write(body);
            }
        }
    }
}
