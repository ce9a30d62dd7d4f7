// Stand-in for the vendor's micro client and report server, which can't be had here. It serves the
// files of a folder (version.json, game.json, the game page), answers "<name>.zip" with a zip made
// from the folder <name> when that folder exists, and prints each report posted to it.
// Run: java stubs/server/standin/StandInServer.java [folder] [port]
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class StandInServer {
    /** The bodies of the reports posted so far, in order. */
    public static final BlockingQueue<String> REPORTS = new LinkedBlockingQueue<>();

    public static HttpServer start(File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                handle(root.toPath(), exchange);
            } finally {
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    private static void handle(Path root, HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod())) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            System.out.println("report " + path + " " + body);
            REPORTS.add(body);
            send(exchange, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Path file = root.resolve(path.substring(1));
        Path folder = root.resolve(path.substring(1).replaceFirst("\\.zip$", ""));
        if (Files.isRegularFile(file)) {
            send(exchange, 200, URLConnection.guessContentTypeFromName(file.toString()), Files.readAllBytes(file));
        } else if (path.endsWith(".zip") && Files.isDirectory(folder)) {
            send(exchange, 200, "application/zip", zip(folder));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(folder)) {
            List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
            for (Path file : files) {
                zip.putNextEntry(new ZipEntry(folder.relativize(file).toString().replace(File.separatorChar, '/')));
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/server/www").getCanonicalFile();
        HttpServer server = start(root, args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("stand-in server on http://127.0.0.1:" + server.getAddress().getPort() + "/ serving " + root);
    }
}
