package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Stand-in for the media host that the playlists point at (http://localhost:8765). Not part of
 * the app: a small desktop program.
 * - /media/NAME sends stubs/media/NAME (audio/wav for .wav files).
 * - /stream sends the stream file's audio, over and over, at its own bitrate, until the listener
 *   leaves.
 * - any path ending in /7.html sends a SHOUTcast-style status line computed from this server's
 *   state: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * Usage: java -cp target/classes mediahost.MediaServer [port] [media folder] [stream file name]
 */
public final class MediaServer {
    private static final int MAX_LISTENERS = 32;
    private final File folder;
    private final File streamFile;
    private final List<InetAddress> listeners = new ArrayList<>();
    private int peakListeners;

    private MediaServer(File folder, String streamName) {
        this.folder = folder;
        this.streamFile = new File(folder, streamName);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/media");
        MediaServer media = new MediaServer(folder, args.length > 2 ? args[2] : "tone_b.wav");
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", media::handle);
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.out.println("Media stand-in on http://localhost:" + port + "/ serving " + folder.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.endsWith("/7.html")) {
                send(exchange, 200, "text/html", ("<html><body>" + statusLine() + "</body></html>").getBytes("UTF-8"));
            } else if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.startsWith("/media/") && new File(folder, path.substring(7)).isFile()) {
                File file = new File(folder, path.substring(7));
                send(exchange, 200, file.getName().endsWith(".wav") ? "audio/wav" : "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes("UTF-8"));
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized String statusLine() throws IOException {
        int online = streamFile.isFile() ? 1 : 0;
        return listeners.size() + "," + online + "," + peakListeners + "," + MAX_LISTENERS + "," + new HashSet<>(listeners).size() + "," + (online == 1 ? bitrate() : 0) + "," + title();
    }

    /** kbit/s from the WAV header's byte rate. */
    private int bitrate() throws IOException {
        byte[] header = Files.readAllBytes(streamFile.toPath());
        int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16 | (header[31] & 0xff) << 24;
        return byteRate * 8 / 1000;
    }

    /** "tone_b.wav" is called "Tone B". */
    private String title() {
        StringBuilder title = new StringBuilder();
        for (String word : streamFile.getName().replaceFirst("\\.[^.]*$", "").split("_")) {
            if (word.length() > 0) {
                title.append(title.length() > 0 ? " " : "").append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
            }
        }
        return title.toString();
    }

    private void stream(HttpExchange exchange) throws IOException {
        InetAddress address = exchange.getRemoteAddress().getAddress();
        synchronized (this) {
            if (!streamFile.isFile() || listeners.size() >= MAX_LISTENERS) {
                send(exchange, 503, "text/html", "<html><body>Stream unavailable</body></html>".getBytes("UTF-8"));
                return;
            }
            listeners.add(address);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            byte[] wav = Files.readAllBytes(streamFile.toPath());
            int byteRate = bitrate() * 1000 / 8;
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(wav, 0, 44);
            while (true) {
                out.write(wav, 44, wav.length - 44);
                out.flush();
                Thread.sleep(1000L * (wav.length - 44) / byteRate);
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            synchronized (this) {
                listeners.remove(address);
            }
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
