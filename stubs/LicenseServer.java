/*
 * LicenseServer: a stand-in for the licence server, which can't be had here.
 *
 * A small single-file licence server for this machine, so that the client's licence check
 * (game.core.LicenseChecker) has something to talk to. Run it with
 *
 *     java stubs/LicenseServer.java PORT
 *
 * and start the client with -Dlicence.url=http://127.0.0.1:PORT (read by game.core.ServerList).
 * It takes the HTTP POST that LicenseChecker sends, reads it, logs it, and ALWAYS refuses: the answer
 * carries an error code and a message and no signature, which LicenseChecker treats as a refusal.
 * It makes no key, signs nothing and never lets a check pass.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Binds an HTTP server to the loopback address only, on the port given as the single argument, and
 * sends every path to one handler. The handler reads the whole body, logs the sender, method, URI,
 * headers and body as UTF-8, then sends the same JSON refusal with status 403 for POST, or 405
 * with an Allow header for any other method, and closes the exchange even on failure.
 */
public final class LicenseServer {

    /** The refusal: an error code and a message, no status "ok", no signature, no token. */
    static final String REFUSAL = "{\"error\":\"licence_refused\","
            + "\"message\":\"Licence refused: this is a stand-in licence server that refuses every key.\","
            + "\"status\":\"refused\"}";

    private LicenseServer() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs/LicenseServer.java PORT");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new RefusingHandler());
        server.start();
        log("stand-in licence server listening on " + server.getAddress() + " (refuses every request)");
    }

    static synchronized void log(String text) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date());
        System.out.println("[" + time + "] " + text);
        System.out.flush();
    }

    static final class RefusingHandler implements HttpHandler {
        public void handle(HttpExchange exchange) throws IOException {
            try {
                byte[] body = readAll(exchange.getRequestBody());
                StringBuilder entry = new StringBuilder();
                entry.append(exchange.getRemoteAddress()).append(' ')
                        .append(exchange.getRequestMethod()).append(' ')
                        .append(exchange.getRequestURI()).append('\n');
                for (Map.Entry<String, List<String>> header : exchange.getRequestHeaders().entrySet()) {
                    entry.append("  ").append(header.getKey()).append(": ").append(header.getValue()).append('\n');
                }
                entry.append("  body (").append(body.length).append(" bytes): ")
                        .append(new String(body, StandardCharsets.UTF_8));
                log(entry.toString());

                boolean post = "POST".equalsIgnoreCase(exchange.getRequestMethod());
                byte[] answer = REFUSAL.getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                if (!post) {
                    exchange.getResponseHeaders().set("Allow", "POST");
                }
                exchange.sendResponseHeaders(post ? 403 : 405, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
                log("refused (" + (post ? 403 : 405) + "): " + REFUSAL);
            } finally {
                exchange.close();
            }
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        int read;
        while ((read = in.read(chunk)) > 0) {
            buffer.write(chunk, 0, read);
        }
        return buffer.toByteArray();
    }
}
