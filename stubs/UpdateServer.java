/*
 * Stand-in for the update server, which can't be had here. The JDK's own HTTP server serves, for
 * one APK file and version, the manifest {version, url, sha256} at any path and the file's bytes
 * at /app.apk. The sha256 is that of the file when the server starts; the file is read anew for
 * each download.
 *
 * Start: java stubs/UpdateServer.java APK VERSION [PORT]   (PORT defaults to 18765)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;

public class UpdateServer {
    private final HttpServer http;

    public UpdateServer(Path apk, String version, int port) throws Exception {
        StringBuilder sha = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(apk)))
            sha.append(String.format("%02x", b));
        String manifest = "{\"version\":\"" + version + "\",\"url\":\"http://localhost:" + port
            + "/app.apk\",\"sha256\":\"" + sha + "\"}";
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", ex -> reply(ex, manifest.getBytes(StandardCharsets.UTF_8)));
        http.createContext("/app.apk", ex -> reply(ex, Files.readAllBytes(apk)));
    }

    private static void reply(HttpExchange ex, byte[] body) throws IOException {
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    public void start() { http.start(); }

    public void stop() { http.stop(0); }

    public static void main(String[] args) throws Exception {
        new UpdateServer(Path.of(args[0]), args[1], args.length > 2 ? Integer.parseInt(args[2]) : 18765).start();
    }
}
