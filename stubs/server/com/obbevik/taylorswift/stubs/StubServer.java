/*
 * STAND-IN (stubs/): a small local HTTP server on http://localhost:8625/ that replaces the remote
 * hosts of the shipped track data (remote audio files, a live stream with its Shoutcast-style
 * statistics page, a remote playlist file, and an HTML page for the refused-download case).
 * Plain Java 17, no dependencies. Everything it serves is generated here.
 */
package com.obbevik.taylorswift.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the remote hosts. Paths:
 * <ul>
 * <li>/audio/&lt;name&gt;.wav: a 1.5 s WAV tone (8 kHz mono 8-bit), pitch chosen by name, audio/wav</li>
 * <li>/live: a live stream, audio/mpeg with an icy-name header, silent MPEG frames for up to 30 s</li>
 * <li>/7.html: Shoutcast-style statistics, text/html</li>
 * <li>/playlist.m3u: a remote playlist file with two entries, audio/x-mpegurl</li>
 * <li>/page.html: an HTML page, text/html</li>
 * </ul>
 * Any other path answers 404.
 */
public class StubServer {

    /** The port the shipped track data points at. */
    public static final int DEFAULT_PORT = 8625;

    private static final Pattern AUDIO_PATH = Pattern.compile("/audio/([A-Za-z0-9_-]+)\\.wav");
    private static final int SAMPLE_RATE = 8000;
    private static final int TONE_MILLIS = 1500;
    private static final long LIVE_MILLIS = 30000;
    /** One MPEG-1 layer III frame at 128 kbit/s, 44.1 kHz: header, then zeros (silence). */
    private static final int FRAME_LENGTH = 417;
    private static final int FRAMES_PER_CHUNK = 10;
    private static final long CHUNK_MILLIS = 261;

    private static StubServer running;

    private final HttpServer server;
    private final ExecutorService executor;
    private final int port;

    private StubServer(int port) throws IOException {
        this.port = port;
        this.server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        this.executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        this.server.setExecutor(this.executor);
        this.server.createContext("/", this::handle);
    }

    /**
     * Starts the server on the port, or returns the one already running in this JVM.
     */
    public static synchronized StubServer start(int port) throws IOException {
        if (running != null) {
            return running;
        }
        StubServer stub = new StubServer(port);
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(stub.server::start, "stub-server-start");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        running = stub;
        return stub;
    }

    /**
     * Stops the server and ends any stream it is sending.
     */
    public void stop() {
        synchronized (StubServer.class) {
            if (running == this) {
                running = null;
            }
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Starts the server (port from the first argument, default 8625) and waits.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        start(port);
        System.out.println("Stub server on http://localhost:" + port + "/");
        Thread.sleep(Long.MAX_VALUE);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher audio = AUDIO_PATH.matcher(path);
            if (audio.matches()) {
                send(exchange, 200, "audio/wav", tone(audio.group(1)));
            } else if (path.equals("/live")) {
                live(exchange);
            } else if (path.equals("/7.html")) {
                // The statistics are fixed text, unlike a Shoutcast server, whose 7.html reports
                // its current listener counts and song.
                send(exchange, 200, "text/html",
                        text("<html><body>2,1,5,100,3,128,Live Song Title</body></html>"));
            } else if (path.equals("/playlist.m3u")) {
                String base = "http://localhost:" + port + "/audio/";
                send(exchange, 200, "audio/x-mpegurl", text("#EXTM3U\n"
                        + "#EXTINF:-1,Remote One\n" + base + "one.wav\n"
                        + "#EXTINF:-1,Remote Two\n" + base + "two.wav\n"));
            } else if (path.equals("/page.html")) {
                send(exchange, 200, "text/html",
                        text("<html><head><title>Page</title></head><body><p>Not an audio file.</p></body></html>"));
            } else {
                send(exchange, 404, "text/plain", text("Not found\n"));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * Streams silent MPEG frames at about their bit rate until the time limit, the client goes,
     * or the server stops.
     */
    private static void live(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        exchange.getResponseHeaders().set("icy-name", "Stub Live Stream");
        exchange.getResponseHeaders().set("icy-br", "128");
        exchange.sendResponseHeaders(200, 0);
        byte[] chunk = new byte[FRAME_LENGTH * FRAMES_PER_CHUNK];
        for (int i = 0; i < chunk.length; i += FRAME_LENGTH) {
            chunk[i] = (byte) 0xFF;
            chunk[i + 1] = (byte) 0xFB;
            chunk[i + 2] = (byte) 0x90;
            chunk[i + 3] = (byte) 0x64;
        }
        // The stream stops after LIVE_MILLIS of silent frames, whereas a real live station keeps
        // sending audio until the listener leaves.
        long end = System.currentTimeMillis() + LIVE_MILLIS;
        try (OutputStream out = exchange.getResponseBody()) {
            while (System.currentTimeMillis() < end) {
                out.write(chunk);
                out.flush();
                Thread.sleep(CHUNK_MILLIS);
            }
        } catch (IOException | InterruptedException e) {
            // The client went away or the server is stopping.
        }
    }

    /**
     * A WAV file (8 kHz, mono, 8-bit unsigned PCM) holding a sine tone whose pitch depends on the name.
     */
    static byte[] tone(String name) {
        double frequency = 220 + Math.floorMod(name.hashCode() * 31, 661);
        int samples = SAMPLE_RATE * TONE_MILLIS / 1000;
        ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + samples);
        wav.writeBytes(text("RIFF"));
        int32(wav, 36 + samples);
        wav.writeBytes(text("WAVEfmt "));
        int32(wav, 16);
        int16(wav, 1);
        int16(wav, 1);
        int32(wav, SAMPLE_RATE);
        int32(wav, SAMPLE_RATE);
        int16(wav, 1);
        int16(wav, 8);
        wav.writeBytes(text("data"));
        int32(wav, samples);
        for (int i = 0; i < samples; i++) {
            wav.write(128 + (int) Math.round(90 * Math.sin(2 * Math.PI * frequency * i / SAMPLE_RATE)));
        }
        return wav.toByteArray();
    }

    private static void int32(ByteArrayOutputStream out, int value) {
        int16(out, value & 0xFFFF);
        int16(out, value >>> 16);
    }

    private static void int16(ByteArrayOutputStream out, int value) {
        out.write(value & 0xFF);
        out.write((value >>> 8) & 0xFF);
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
