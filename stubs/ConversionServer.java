/*
 * Stand-in for the two outside hosts that CakeMobileConversions calls, which can't be reached here:
 * the ad-tracking server (GET /p.ashx?...: prints the conversion's parameters and answers XML with a
 * request_session_id, the r it was sent or a new one) and the IP lookup (GET /: the caller's address
 * as one line). Any other path: 404. Run: java stubs/ConversionServer.java [port], port 80 by default.
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConversionServer {
    /** The query of each conversion received, in order. */
    public static final List<String> conversions = new CopyOnWriteArrayList<>();

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 80);
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            int status = 200;
            String body;
            if (path.equals("/p.ashx")) {
                conversions.add(query);
                System.out.println("Conversion received: " + query);
                String id = UUID.randomUUID().toString();
                for (String param : query.split("&")) {
                    if (param.startsWith("r=")) {
                        id = param.substring(2);
                    }
                }
                body = "<response><request_session_id>" + id + "</request_session_id></response>";
            } else if (path.equals("/")) {
                body = exchange.getRemoteAddress().getAddress().getHostAddress() + "\n";
            } else {
                status = 404;
                body = "Not found";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        System.out.println("Conversion stand-in listening on port " + server.getAddress().getPort());
        return server;
    }
}
