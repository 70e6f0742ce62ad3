// Stand-in for the distributor of remote configuration (http://127.0.0.1:12378/distributor),
// which cannot be had here. It serves the CGM_CIS_RTS-R-C_<n>.xml files of a folder:
// /versions?from=<v> lists the newer versions as a JSON array, /download?version=<v> gives one.
package tsman.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.springframework.web.util.UriComponentsBuilder;

public class DistributorStandIn {

    private static final String PREFIX = "CGM_CIS_RTS-R-C_";

    private final int port;
    private final Path folder;
    private HttpServer server;

    public DistributorStandIn(int port, Path folder) {
        this.port = port;
        this.folder = folder;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/distributor/versions", this::versions);
        server.createContext("/distributor/download", this::download);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void versions(HttpExchange exchange) throws IOException {
        String from = query(exchange, "from");
        long last = from == null || from.isEmpty() ? -1 : Long.parseLong(from);
        JSONArray versions = new JSONArray();
        try (Stream<Path> files = Files.list(folder)) {
            files.map(file -> file.getFileName().toString())
                    .filter(name -> name.matches(PREFIX + "\\d+\\.xml"))
                    .map(name -> Long.parseLong(name.substring(PREFIX.length(), name.length() - ".xml".length())))
                    .filter(version -> version > last).sorted().forEach(versions::put);
        }
        send(exchange, 200, versions.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(PREFIX + query(exchange, "version") + ".xml");
        if (Files.isRegularFile(file)) {
            send(exchange, 200, Files.readAllBytes(file));
        } else {
            send(exchange, 404, new byte[0]);
        }
    }

    private static String query(HttpExchange exchange, String name) {
        return UriComponentsBuilder.fromUri(exchange.getRequestURI()).build().getQueryParams().getFirst(name);
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream outputStream = exchange.getResponseBody()) {
            outputStream.write(body);
        }
    }
}
