/*
 * Stand-in for the remote hosts of the app's remote playlist items: the web host of the remote
 * audio files, the podcast feed host and the Shoutcast-style live stream server with its /7.html
 * status line. It serves the files in stubs/server/audio, on 127.0.0.1 only, with the JDK's
 * HTTP server. Tests start it with LocalAudioServer.start(); the start command runs main().
 *
 *   GET /            index page linking everything below
 *   GET /audio/NAME  the file NAME, typed by its extension
 *   GET /feed.xml    RSS 2.0 podcast feed with one item (and enclosure) per file
 *   GET /live        endless MP3 stream looping tone.mp3, paced at its bit rate
 *   GET /7.html      Shoutcast v1 status: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
 */
package localserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public final class LocalAudioServer {
    public static final int PORT = 46217;
    private static final String BASE = "http://127.0.0.1:" + PORT;
    private static final Path AUDIO_DIR = Paths.get("stubs", "server", "audio");
    private static final String LIVE_FILE = "tone.mp3";
    /**
     * The maximum is only reported in the status line: stream never refuses a listener past it,
     * unlike a SHOUTcast server, which turns listeners away once it is full.
     */
    private static final int MAX_LISTENERS = 32;
    /** Layer III bit rates in kbps by the header's index, for MPEG-1 and for MPEG-2/2.5. */
    private static final int[] MPEG1_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private static LocalAudioServer running;

    /** Null when the port was already served (see start). */
    private final HttpServer server;
    private final ExecutorService executor;
    private final Mp3 live;
    private int currentListeners;
    private int peakListeners;
    private final Set<String> uniqueListeners = new HashSet<>();

    /**
     * Starts the server once per JVM and returns it; later calls return the running one.
     * Robolectric loads this class once per sandbox, so a second copy may find the port taken
     * by the first: it then returns a stand-in whose stop() does nothing, as the port is served.
     */
    public static synchronized LocalAudioServer start() {
        if (running == null) {
            try {
                HttpServer server;
                try {
                    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT), 0);
                } catch (BindException e) {
                    server = null;
                }
                running = new LocalAudioServer(server);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public static void main(String[] args) throws InterruptedException {
        if (start().server == null) {
            System.err.println("Port " + PORT + " is already in use.");
            System.exit(1);
        }
        System.out.println("Local audio server at " + BASE + "/ (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    private LocalAudioServer(HttpServer server) throws IOException {
        this.server = server;
        live = new Mp3(AUDIO_DIR.resolve(LIVE_FILE));
        if (server == null) {
            executor = null;
            return;
        }
        executor = Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "LocalAudioServer");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            synchronized (LocalAudioServer.class) {
                running = null;
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/")) {
                send(exchange, 200, "text/html; charset=utf-8", index());
            } else if (path.startsWith("/audio/")) {
                sendFile(exchange, path.substring("/audio/".length()));
            } else if (path.equals("/feed.xml")) {
                send(exchange, 200, "application/rss+xml; charset=utf-8", feed());
            } else if (path.equals("/live")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status());
            } else {
                send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static void sendFile(HttpExchange exchange, String name) throws IOException {
        Path file = AUDIO_DIR.resolve(name);
        if (name.contains("/") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "No such file: " + name);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.getResponseHeaders().set("Content-Length", String.valueOf(Files.size(file)));
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, exchange.getResponseBody());
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        return lower.endsWith(".mp3") ? "audio/mpeg" : lower.endsWith(".ogg") ? "audio/ogg"
                : lower.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
    }

    private static List<Path> files() throws IOException {
        try (Stream<Path> list = Files.list(AUDIO_DIR)) {
            return list.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static String index() throws IOException {
        StringBuilder html = new StringBuilder("<html><head><title>Local audio server</title></head><body>"
                + "<h1>Local audio server</h1><ul>\n");
        for (Path file : files()) {
            String name = file.getFileName().toString();
            html.append("<li><a href=\"/audio/").append(name).append("\">").append(xml(name)).append("</a></li>\n");
        }
        return html.append("<li><a href=\"/feed.xml\">Podcast feed</a></li>\n")
                .append("<li><a href=\"/live\">Live stream</a> (<a href=\"/7.html\">status</a>)</li>\n")
                .append("</ul></body></html>\n").toString();
    }

    private static String feed() throws IOException {
        StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n"
                + "<title>Mivorio Local Podcast</title>\n<link>" + BASE + "/</link>\n"
                + "<description>The audio files of the local server.</description>\n");
        for (Path file : files()) {
            String name = file.getFileName().toString();
            String url = BASE + "/audio/" + name;
            Mp3 mp3 = new Mp3(file);
            rss.append("<item>\n<title>").append(xml(mp3.title)).append("</title>\n")
                    .append("<description>").append(xml(name + ", " + mp3.kbps + " kbps")).append("</description>\n")
                    .append("<enclosure url=\"").append(url).append("\" length=\"").append(Files.size(file))
                    .append("\" type=\"").append(contentType(name)).append("\"/>\n")
                    .append("<guid>").append(url).append("</guid>\n")
                    .append("<pubDate>").append(DateTimeFormatter.RFC_1123_DATE_TIME.format(
                            Files.getLastModifiedTime(file).toInstant().atOffset(ZoneOffset.UTC))).append("</pubDate>\n")
                    .append("</item>\n");
        }
        return rss.append("</channel>\n</rss>\n").toString();
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private synchronized String status() {
        return "<html><body>" + currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + ","
                + uniqueListeners.size() + "," + live.kbps + "," + live.title + "</body></html>";
    }

    /** Loops the live file's MPEG frames until the listener hangs up or the server stops. */
    private void stream(HttpExchange exchange) throws IOException {
        synchronized (this) {
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
            // Addresses are never removed, so UNIQUE counts every address seen since start,
            // whereas a SHOUTcast server counts unique addresses among its current listeners.
            uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-name", "Mivorio Local Live");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(live.kbps));
            exchange.getResponseHeaders().set("Cache-Control", "no-cache");
            // An Icy-MetaData request header is ignored and no title blocks are interleaved with
            // the audio, unlike a SHOUTcast server, which sends icy-metaint and inserts metadata
            // when a client asks for it.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            int bytesPerSecond = live.kbps * 1000 / 8;
            for (int pos = 0; ; ) {
                int n = Math.min(bytesPerSecond / 4, live.audio.length - pos);
                out.write(live.audio, pos, n);
                out.flush();
                pos = (pos + n) % live.audio.length;
                Thread.sleep(n * 1000L / bytesPerSecond);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up, or the server is stopping.
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }

    /** What the server reads from an MP3 file: its ID3v2 title, first frame's bit rate and frames. */
    private static final class Mp3 {
        final String title;
        final int kbps;
        final byte[] audio;

        Mp3(Path file) throws IOException {
            byte[] data = Files.readAllBytes(file);
            boolean id3 = data.length > 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3';
            int tagEnd = id3 ? 10 + syncsafe(data, 6) : 0;
            title = id3 ? title(data, data[3], tagEnd, file.getFileName().toString()) : file.getFileName().toString();
            int start = tagEnd;
            while (start + 2 < data.length && !((data[start] & 0xFF) == 0xFF && (data[start + 1] & 0xE0) == 0xE0)) {
                start++;
            }
            int end = data.length >= 128 && data[data.length - 128] == 'T' && data[data.length - 127] == 'A'
                    && data[data.length - 126] == 'G' ? data.length - 128 : data.length;
            audio = Arrays.copyOfRange(data, start, Math.max(start, end));
            int version = (data[start + 1] >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
            kbps = (version == 3 ? MPEG1_KBPS : MPEG2_KBPS)[(data[start + 2] >> 4) & 15];
        }

        private static int syncsafe(byte[] d, int at) {
            return (d[at] & 0x7F) << 21 | (d[at + 1] & 0x7F) << 14 | (d[at + 2] & 0x7F) << 7 | (d[at + 3] & 0x7F);
        }

        /** The TIT2 frame of an ID3v2.3 or v2.4 tag, or fallback. */
        private static String title(byte[] d, int version, int tagEnd, String fallback) {
            for (int at = 10; at + 10 <= tagEnd && d[at] != 0; ) {
                String id = new String(d, at, 4, StandardCharsets.ISO_8859_1);
                int size = version >= 4 ? syncsafe(d, at + 4)
                        : (d[at + 4] & 0xFF) << 24 | (d[at + 5] & 0xFF) << 16 | (d[at + 6] & 0xFF) << 8 | (d[at + 7] & 0xFF);
                if (id.equals("TIT2") && size > 1) {
                    Charset charset = d[at + 10] == 1 ? StandardCharsets.UTF_16 : d[at + 10] == 2 ? StandardCharsets.UTF_16BE
                            : d[at + 10] == 3 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1;
                    return new String(d, at + 11, size - 1, charset).replace("\0", "").trim();
                }
                at += 10 + size;
            }
            return fallback;
        }
    }
}
