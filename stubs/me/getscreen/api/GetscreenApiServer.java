package me.getscreen.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the getscreen.me API server: keeps supports in memory and serves
 * /support/create, /support/info and /support/close for the one API key it accepts,
 * and the two links of a support: /invite (the customer joins, status 0 to 1)
 * and /connect (the agent joins, status 1 to 2).
 * Usage: GetscreenApiServer PORT API-KEY
 */
public class GetscreenApiServer implements HttpHandler {

    private static final Logger logger = LoggerFactory.getLogger(GetscreenApiServer.class);

    private final String apiKey;
    private final Map<Long, Integer> statuses = new HashMap<Long, Integer>();
    private long lastId;
    private final HttpServer server;

    public GetscreenApiServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
        logger.info("getscreen.me API stand-in at {}", getUrl());
    }

    public static void main(String[] args) throws IOException {
        new GetscreenApiServer(Integer.parseInt(args[0]), args[1]);
    }

    /**
     * Get the base address, for getscreen.api.url
     * @return String
     */
    public String getUrl() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(parts[0], parts.length > 1 ? URLDecoder.decode(parts[1], "UTF-8") : "");
        }
        String path = exchange.getRequestURI().getPath();
        Long id = params.containsKey("id") ? Long.valueOf(params.get("id")) : null;

        boolean link = path.equals("/invite") || path.equals("/connect");

        if (!link && !apiKey.equals(params.get("apikey"))) {
            reply(exchange, 401, "text/plain", "Wrong API key");
        } else if (path.equals("/support/create")) {
            id = ++lastId;
            statuses.put(id, 0);
            replySupport(exchange, id);
        } else if (id == null || !statuses.containsKey(id)) {
            reply(exchange, 404, "text/plain", "No such support");
        } else if (link) {
            int from = path.equals("/invite") ? 0 : 1;
            statuses.replace(id, from, from + 1);
            reply(exchange, 200, "text/plain", (from == 0 ? "Customer" : "Agent") + " joined support " + id);
        } else if (path.equals("/support/info")) {
            replySupport(exchange, id);
        } else if (path.equals("/support/close")) {
            statuses.put(id, 3);
            replySupport(exchange, id);
        } else {
            reply(exchange, 404, "text/plain", "No such method");
        }
    }

    private void replySupport(HttpExchange exchange, long id) throws IOException {
        reply(exchange, 200, "application/json", "{\"id\":" + id + ",\"status\":" + statuses.get(id)
                + ",\"inviteUrl\":\"" + getUrl() + "/invite?id=" + id
                + "\",\"connectUrl\":\"" + getUrl() + "/connect?id=" + id + "\"}");
    }

    private void reply(HttpExchange exchange, int statusCode, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(statusCode, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
