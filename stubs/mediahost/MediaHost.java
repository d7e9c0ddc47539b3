// Stand-in for the hosts the app's network jobs talk to, which can't be had here: the radio
// station (its live stream, its .pls playlist and its Shoutcast status page /7.html) and the
// podcast's host (its RSS feed and episode files). Serves the files of a folder on localhost.
//
//   java stubs/mediahost/MediaHost.java [port] [folder]      (8765 and stubs/mediahost/files)
//
// -Dbitrate=N sets the bitrate /7.html reports; without it, it is read from the streamed WAV file.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class MediaHost {
    static final int MAX_LISTENERS = 32;
    static final Map<String, String> TYPES = Map.of("mp3", "audio/mpeg", "wav", "audio/wav", "ogg", "audio/ogg",
            "m4a", "audio/mp4", "pls", "audio/x-scpls", "m3u", "audio/x-mpegurl", "rss", "application/rss+xml",
            "xml", "application/xml", "html", "text/html", "txt", "text/plain");

    final File folder;
    final AtomicInteger listeners = new AtomicInteger();
    final AtomicInteger peak = new AtomicInteger();
    /** The addresses listening now, with their number of streams. */
    final Map<String, Integer> addresses = new ConcurrentHashMap<>();

    MediaHost(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File folder = new File(args.length > 1 ? args[1] : "stubs/mediahost/files");
        MediaHost host = new MediaHost(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", host::handle);
        server.start();
        System.out.println("Media host on http://localhost:" + port + "/ serving " + folder.getAbsolutePath()
                + (host.streamFile() != null ? ", streaming " + host.streamFile().getName() + " at /live" : ""));
    }

    /** The audio file the live stream plays: live.* if there is one, else the first audio file. */
    File streamFile() {
        File[] audio = folder.listFiles((dir, name) -> type(name).startsWith("audio/") && !name.endsWith(".pls") && !name.endsWith(".m3u"));
        if (audio == null || audio.length == 0) return null;
        Arrays.sort(audio);
        for (File f : audio) if (f.getName().startsWith("live.")) return f;
        return audio[0];
    }

    static String type(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        return TYPES.getOrDefault(extension, "application/octet-stream");
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/live")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else {
                File file = new File(folder, path.substring(1));
                if (path.contains("..") || !file.isFile()) {
                    send(exchange, 404, "text/plain", ("Not found: " + path).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, type(file.getName()), Files.readAllBytes(file.toPath()));
                }
            }
        } finally {
            exchange.close();
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** current,status,peak,max,unique,bitrate,song as a Shoutcast server's /7.html gives them. */
    String status() throws IOException {
        File file = streamFile();
        String bitrate = System.getProperty("bitrate", file != null ? String.valueOf(wavBitrate(file)) : "0");
        // The status field is 1 whenever a file to stream exists, and the song field is that
        // file's name. A Shoutcast server instead reports whether a source is connected and gives
        // the current song title.
        return "<html><body>" + listeners.get() + "," + (file != null ? 1 : 0) + "," + peak.get() + "," + MAX_LISTENERS + ","
                + addresses.size() + "," + bitrate + "," + (file != null ? file.getName() : "") + "</body></html>";
    }

    /** kbps from a WAV header's byte rate; 0 for a file that is not WAV. */
    static int wavBitrate(File file) throws IOException {
        byte[] head = new byte[32];
        try (var in = Files.newInputStream(file.toPath())) {
            if (in.read(head) < 32 || !new String(head, 8, 4, StandardCharsets.US_ASCII).equals("WAVE")) return 0;
        }
        return ByteBuffer.wrap(head, 28, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() * 8 / 1000;
    }

    /** Sends the stream file over and over while the client reads, paced at its byte rate. */
    void stream(HttpExchange exchange) throws IOException {
        File file = streamFile();
        if (file == null || listeners.get() >= MAX_LISTENERS) {
            send(exchange, 503, "text/plain", "No stream".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        addresses.merge(address, 1, Integer::sum);
        peak.accumulateAndGet(listeners.incrementAndGet(), Math::max);
        try {
            byte[] audio = Files.readAllBytes(file.toPath());
            int bytesPerSecond = Math.max(1, wavBitrate(file) * 1000 / 8);
            exchange.getResponseHeaders().set("Content-Type", type(file.getName()));
            // Only icy-name is sent, and no ICY metadata is interleaved even when a client asks
            // for it with Icy-MetaData: 1, unlike a Shoutcast server.
            exchange.getResponseHeaders().set("icy-name", file.getName());
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int chunk = Math.min(audio.length, Math.max(1024, bytesPerSecond / 4)); // a quarter second
            // The whole file, WAV header included, is replayed from its start each time the end is
            // reached, instead of a station's unbroken live audio.
            for (int offset = 0, written; ; offset = (offset + written) % audio.length) {
                written = Math.min(chunk, audio.length - offset);
                out.write(audio, offset, written);
                out.flush();
                Thread.sleep(250L);
            }
        } catch (IOException | InterruptedException e) {
            // the client stopped reading
        } finally {
            listeners.decrementAndGet();
            addresses.computeIfPresent(address, (key, streams) -> streams > 1 ? streams - 1 : null);
        }
    }
}
