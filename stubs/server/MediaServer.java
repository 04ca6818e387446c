/*
 * Stand-in for the media server that the app's remote and live tracks name,
 * http://localhost:8000/download.ogg and http://localhost:8000/live, for trying the app by hand.
 * JDK only, bound to 127.0.0.1. Run it with
 *
 *     java stubs/server/MediaServer.java <port> <folder>
 *
 * (stubs/media is the folder made for it; port 8000 for the app, which on a device or emulator
 * also needs `adb reverse tcp:8000 tcp:8000`). It serves:
 *   /<file>   a file of the folder with its content type; 404 when there is no such file
 *   /live     a Shoutcast-style live stream: live.ogg, or else the folder's first audio file by
 *             name, looped as an endless body, in real time for Ogg Vorbis
 *   /7.html   the Shoutcast status page: current listeners, status (1 while there is a live
 *             file), peak, max and unique listeners, bitrate (kbit/s) and the song title
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

public class MediaServer {

    static final int MAX_LISTENERS = 32;

    static Path folder;
    static Path liveFile;
    static int bytesPerSecond;
    static int bitrate;
    static final AtomicInteger current = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> unique = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws IOException {
        folder = Paths.get(args[1]).toAbsolutePath().normalize();
        liveFile = findLiveFile();
        bytesPerSecond = liveFile != null ? vorbisBytesPerSecond(Files.readAllBytes(liveFile)) : 0;
        bitrate = Math.round(bytesPerSecond * 8 / 1000f);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        // Each live listener holds its thread for as long as it listens.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                if (path.equals("/live")) {
                    live(exchange);
                } else if (path.equals("/7.html")) {
                    status(exchange);
                } else {
                    file(exchange, folder.resolve(path.substring(1)).normalize());
                }
            } finally {
                exchange.close();
            }
        });
        server.start();
        System.out.println("Serving " + folder + " on http://127.0.0.1:" + server.getAddress().getPort()
                + "/ (live: " + liveFile + ")");
    }

    static Path findLiveFile() throws IOException {
        if (Files.isRegularFile(folder.resolve("live.ogg"))) {
            return folder.resolve("live.ogg");
        }
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(f -> f.getFileName().toString().matches("(?i).*\\.(ogg|mp3|wav)"))
                    .sorted().findFirst().orElse(null);
        }
    }

    /**
     * The bytes per second of an Ogg Vorbis file, its size over its length (the last page's
     * granule position in samples, over the identification header's sample rate); 0 for others.
     */
    static int vorbisBytesPerSecond(byte[] data) {
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int id = text.indexOf("\u0001vorbis");
        int lastPage = text.lastIndexOf("OggS");
        if (id < 0 || lastPage < 0) {
            return 0;
        }
        ByteBuffer bytes = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        long samples = bytes.getLong(lastPage + 6);
        return samples > 0 ? (int) (data.length * (long) bytes.getInt(id + 12) / samples) : 0;
    }

    static String contentType(Path file) throws IOException {
        String type = Files.probeContentType(file);
        if (type != null) {
            return type;
        }
        String name = file.getFileName().toString().toLowerCase();
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (name.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (name.endsWith(".wav")) {
            return "audio/wav";
        }
        return "application/octet-stream";
    }

    static void file(HttpExchange exchange, Path file) throws IOException {
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "Not found");
            return;
        }
        byte[] data = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", contentType(file));
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
    }

    static void status(HttpExchange exchange) throws IOException {
        String title = liveFile != null ? liveFile.getFileName().toString().replaceFirst("\\.[^.]*$", "") : "";
        send(exchange, 200, "text/html; charset=utf-8", "<html><body>" + current.get() + ","
                + (liveFile != null ? 1 : 0) + "," + peak.get() + "," + MAX_LISTENERS + "," + unique.size() + ","
                + bitrate + "," + title + "</body></html>");
    }

    static void live(HttpExchange exchange) throws IOException {
        if (liveFile == null) {
            send(exchange, 404, "text/plain", "No live file");
            return;
        }
        int listeners = current.incrementAndGet();
        try {
            if (listeners > MAX_LISTENERS) {
                send(exchange, 503, "text/plain", "Server full");
                return;
            }
            peak.accumulateAndGet(listeners, Math::max);
            unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            byte[] data = Files.readAllBytes(liveFile);
            exchange.getResponseHeaders().set("Content-Type", contentType(liveFile));
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            // A second of sound at a time, so the loop plays out in real time; unpaced when its
            // rate is unknown.
            int chunk = bytesPerSecond > 0 ? bytesPerSecond : data.length;
            int at = 0;
            while (true) {
                int length = Math.min(chunk, data.length - at);
                out.write(data, at, length);
                out.flush();
                at = (at + length) % data.length;
                if (bytesPerSecond > 0) {
                    Thread.sleep(1000L * length / chunk);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener left.
        } finally {
            current.decrementAndGet();
        }
    }

    static void send(HttpExchange exchange, int code, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }
}
