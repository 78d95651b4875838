/*
 * Stand-in for the servers the app talks to and that can't be had here: the station list, the
 * remote config, the usage and error tracker, and the radio streams. One HTTP server on 127.0.0.1
 * that the app's *.example hosts reach through the JVM's proxy setting: it serves the files of
 * stubs/data by their name, records each tracker hit, and streams /N as an ICY stream of up
 * to a minute whose titles come from stubs/data/titles.txt.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StubServer {
    static final int METAINT = 1000;
    private static final long BLOCK_MILLIS = 200;
    private static final long STREAM_MILLIS = 60_000;

    /** Each tracker hit, as its path and query. */
    public final List<String> hits = new CopyOnWriteArrayList<>();
    public final List<String> titles;
    private final Path data;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer server;

    public StubServer(String dataDir) throws IOException {
        data = Paths.get(dataDir);
        titles = Files.readAllLines(data.resolve("titles.txt"), StandardCharsets.UTF_8);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        try {
            if (path.endsWith(".php")) {
                hits.add(path + "?" + uri.getQuery());
                send(exchange, "OK".getBytes(StandardCharsets.UTF_8));
            } else if (path.matches("/\\d+")) {
                stream(exchange, Integer.parseInt(path.substring(1)));
            } else {
                Path file = data.resolve(path.substring(path.lastIndexOf('/') + 1));
                if (Files.isRegularFile(file)) {
                    send(exchange, Files.readAllBytes(file));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /** Audio blocks of METAINT bytes, each followed by a metadata block when the client asks. */
    private void stream(HttpExchange exchange, int station) throws IOException {
        boolean icy = "1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"));
        exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
        if (icy) exchange.getResponseHeaders().set("icy-metaint", String.valueOf(METAINT));
        exchange.sendResponseHeaders(200, 0);
        OutputStream out = exchange.getResponseBody();
        // The audio is all zero bytes here, where a real station sends encoded MPEG.
        byte[] audio = new byte[METAINT];
        long end = System.currentTimeMillis() + STREAM_MILLIS;
        try {
            for (int block = 0; System.currentTimeMillis() < end; block++) {
                out.write(audio);
                if (icy) out.write(metadata(titles.get((station - 1 + block) % titles.size())));
                out.flush();
                Thread.sleep(BLOCK_MILLIS);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static byte[] metadata(String title) {
        byte[] text = ("StreamTitle='" + title + "';").getBytes(StandardCharsets.UTF_8);
        byte[] block = new byte[1 + (text.length + 15) / 16 * 16];
        block[0] = (byte) ((text.length + 15) / 16);
        System.arraycopy(text, 0, block, 1, text.length);
        return block;
    }
}
