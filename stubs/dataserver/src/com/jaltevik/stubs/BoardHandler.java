/*
 * Stand-in for the consent module's dynamic board service, a part of the data server stand-in
 * (test scope). Serves, under its context path, from a folder of sample data (stubs/data/rodo):
 *   dynamic?lang=&ver=&pkg=          board/<lang>.json (board/pl.json for other languages)
 *   <pathChunk>/dynamic?lang=&ver=&pkg=   the same from board/<pathChunk>/
 *   plansza/<file>                   the board pages the boards point at
 * A board's data.msgUrl is written relative to the context path; it is answered as an absolute
 * address on this server. Requests without ver or pkg, and anything else, answer 404.
 */
package com.jaltevik.stubs;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class BoardHandler implements HttpHandler {
    private final File root;

    public BoardHandler(File root) {
        this.root = root;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getHttpContext().getPath();
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        if (path.endsWith("dynamic") && query.containsKey("ver") && query.containsKey("pkg")) {
            File folder = new File(root, "board/" + path.substring(0, path.length() - "dynamic".length()));
            File file = new File(folder, query.getOrDefault("lang", "pl") + ".json");
            if (!file.isFile()) {
                file = new File(folder, "pl.json");
            }
            if (file.isFile()) {
                JsonObject message = JsonParser.parseString(Files.readString(file.toPath())).getAsJsonObject();
                JsonObject data = message.getAsJsonObject("data");
                data.addProperty("msgUrl", base + data.get("msgUrl").getAsString());
                body = message.toString().getBytes(StandardCharsets.UTF_8);
                type = "application/json; charset=utf-8";
            }
        } else if (path.startsWith("plansza/") && new File(root, path).isFile()) {
            body = Files.readAllBytes(new File(root, path).toPath());
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> result = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    result.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return result;
    }
}
