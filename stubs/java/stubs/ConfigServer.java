package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stand-in for the config server (outside code). Answers POST /v1/init/<appKey> (any query) with the
 * config stored for that key in <data folder>/<appKey>.json, and 404 for a key it does not hold.
 * Prints each request it gets. Run alone: java -cp target/test-classes stubs.ConfigServer PORT DATA_FOLDER
 */
public class ConfigServer {

    private static final String PATH = "/v1/init/";

    private final HttpServer server;

    public ConfigServer(int port, File dataFolder, PrintStream out) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(PATH, exchange -> {
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            out.println("[ConfigServer] " + exchange.getRequestMethod() + " " + exchange.getRequestURI()
                    + " sdk-version: " + exchange.getRequestHeaders().getFirst("sdk-version") + " body: " + body);
            File config = new File(dataFolder, exchange.getRequestURI().getPath().substring(PATH.length()) + ".json");
            boolean found = "POST".equals(exchange.getRequestMethod()) && config.isFile();
            byte[] answer = found ? Files.readAllBytes(config.toPath()) : "no config for this app key".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, answer.length);
            try (OutputStream response = exchange.getResponseBody()) {
                response.write(answer);
            }
        });
        server.start();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new ConfigServer(Integer.parseInt(args[0]), new File(args[1]), System.out);
    }
}
