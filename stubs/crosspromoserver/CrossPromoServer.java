/*
 * Stand-in for the cross-promo server (CrossPromoConsts.endpointUrl), which is not on this
 * machine. It serves GET /crosspromo/{appId}/data.json from the file {appId}.json of the folder it
 * is given, and 404 for an appId it has no set for. The app reaches it through the JVM's proxy
 * settings: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
 *
 * Run: java stubs/crosspromoserver/CrossPromoServer.java PORT FOLDER
 */
package crosspromoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CrossPromoServer {

    private static final Pattern PATH = Pattern.compile("/crosspromo/([^/]+)/data\\.json");

    /**
     * Starts serving on the loopback port (0 for any free one); the caller stops the server.
     */
    public static HttpServer start(int port, final File folder) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                final Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
                final File set = matcher.matches() ? new File(folder, matcher.group(1) + ".json") : null;
                final boolean found = "GET".equals(exchange.getRequestMethod()) && set != null && set.isFile();
                final byte[] body = found ? Files.readAllBytes(set.toPath()) : "not found".getBytes("UTF-8");
                System.out.println("crosspromo " + exchange.getRequestURI() + " -> " + (found ? 200 : 404));
                exchange.getResponseHeaders().set("Content-Type", found ? "application/json" : "text/plain");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                final OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        final HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("crosspromo server on 127.0.0.1:" + server.getAddress().getPort() + " serving " + args[1]);
    }
}
