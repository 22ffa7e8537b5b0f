/*
 * Accepts a POST on any path, parses only the first line of its body as form fields, and answers
 * 405 to other methods.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the game's own referrer server, which is not here: it listens on 127.0.0.1,
 * prints the form fields of each POST, keeps them in {@link #received} and answers "OK".
 */
public class ReferrerServer {
    public final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<Map<String, String>>();
    private final HttpServer server;

    public ReferrerServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (!"POST".equals(exchange.getRequestMethod())) {
                    exchange.sendResponseHeaders(405, -1);
                    exchange.close();
                    return;
                }
                String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody(), "UTF-8")).readLine();
                Map<String, String> fields = new LinkedHashMap<String, String>();
                for (String pair : body == null ? new String[0] : body.split("&")) {
                    String[] nameValue = pair.split("=", 2);
                    fields.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
                }
                System.out.println("referrer server: POST " + exchange.getRequestURI() + " " + fields);
                received.add(fields);
                byte[] answer = "OK".getBytes("UTF-8");
                exchange.sendResponseHeaders(200, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }
}
