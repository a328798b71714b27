package updateserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the update server: serves one version document, read anew at each request, at
 * /version.json on 127.0.0.1 (a free port). The start and the tests point Cfg.updateUrl at it.
 */
public final class UpdateServer implements AutoCloseable {
    private final HttpServer http;
    public final String url;
    public final AtomicInteger requests = new AtomicInteger();

    public UpdateServer(Path document) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/version.json", ex -> {
            requests.incrementAndGet();
            byte[] body = Files.readAllBytes(document);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        http.start();
        url = "http://127.0.0.1:" + http.getAddress().getPort() + "/version.json";
    }

    @Override public void close() { http.stop(0); }
}
