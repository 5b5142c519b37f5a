/*
 * Stand-in for the cloud storage service's reachability cache, the outside service that CloudS3
 * reaches when cloud storage is on and that cannot be had here. It serves the two paths CloudS3
 * derives from a service URL "http://127.0.0.1:PORT/agent":
 *   POST .../api/v3.0/storage/reachability-cache/upload   multipart form: language, version,
 *        filename and file; stores the file as DIR/<language>/<version>/<filename>;
 *   GET  .../api/v3.0/storage/reachability-cache/download?language=&version=&filename=
 *        answers the stored file, or 404 when there is none.
 * Every request needs "Authorization: Bearer TOKEN", else 401. JDK only; start it with
 *   java stubs/cloudstorage/CloudStorageStandIn.java PORT DIR TOKEN
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CloudStorageStandIn {
    private static final String CONTEXT = "/api/v3.0/storage/reachability-cache/";

    private final Path root;
    private final String authorization;

    private CloudStorageStandIn(Path root, String token) {
        this.root = root;
        this.authorization = "Bearer " + token;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 3) {
            System.err.println("usage: java CloudStorageStandIn.java PORT DIR TOKEN");
            System.exit(2);
        }
        CloudStorageStandIn standIn = new CloudStorageStandIn(Paths.get(args[1]).toAbsolutePath(), args[2]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext(CONTEXT, standIn::handle);
        server.start();
        System.err.println("cloud storage stand-in on http://127.0.0.1:" + args[0] + "/agent, storing in " + standIn.root);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            log(exchange, method + " " + exchange.getRequestURI());
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                respond(exchange, 401, "wrong or missing bearer token");
            } else if (path.equals(CONTEXT + "upload") && method.equals("POST")) {
                upload(exchange);
            } else if (path.equals(CONTEXT + "download") && method.equals("GET")) {
                download(exchange);
            } else {
                respond(exchange, 404, "no such path");
            }
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            respond(exchange, 400, "not a multipart form");
            return;
        }
        String boundary = contentType.substring(at + "boundary=".length()).split(";")[0].replace("\"", "");
        Map<String, byte[]> form = parseMultipart(exchange.getRequestBody().readAllBytes(), boundary);
        Path file = storedFile(text(form.get("language")), text(form.get("version")), text(form.get("filename")));
        if (file == null || !form.containsKey("file")) {
            respond(exchange, 400, "language, version, filename and file are required");
            return;
        }
        Files.createDirectories(file.getParent());
        Files.write(file, form.get("file"));
        respond(exchange, 200, "stored " + root.relativize(file));
    }

    private void download(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Path file = storedFile(query.get("language"), query.get("version"), query.get("filename"));
        if (file == null || !Files.isRegularFile(file)) {
            respond(exchange, 404, "no such file");
            return;
        }
        byte[] body = Files.readAllBytes(file);
        log(exchange, "-> 200 " + root.relativize(file));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** DIR/language/version/filename, or null when a part is missing or would leave DIR. */
    private Path storedFile(String language, String version, String filename) {
        if (language == null || version == null || filename == null) {
            return null;
        }
        Path file = root.resolve(language).resolve(version).resolve(filename).normalize();
        return file.startsWith(root) && !file.equals(root) ? file : null;
    }

    /** The form's parts by name: each part's bytes between its blank line and the next boundary. */
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                break;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"");
            if (nameAt >= 0) {
                String name = headers.substring(nameAt + 6, headers.indexOf('"', nameAt + 6));
                // The part's content ends with the CRLF that precedes the next delimiter.
                parts.put(name, Arrays.copyOfRange(body, headersEnd + 4, next - 2));
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String text(byte[] bytes) {
        return bytes == null ? null : new String(bytes, StandardCharsets.UTF_8);
    }

    private static void respond(HttpExchange exchange, int status, String message) throws IOException {
        log(exchange, "-> " + status + " " + message);
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void log(HttpExchange exchange, String message) {
        System.err.println(exchange.getRemoteAddress() + " " + message);
    }
}
