/*
 * Stand-in for the push (marketing) service's click tracking, a part of the data server stand-in
 * (test scope). POST a body of click records "device;campaign;yyyyMMddHHmmss;type", each closed
 * by "#$#"; every record is kept in clicks, in order. A record without its four fields refuses
 * the whole body (400).
 */
package com.jaltevik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ClicksHandler implements HttpHandler {
    public final List<String> clicks = Collections.synchronizedList(new ArrayList<>());

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        List<String> records = new ArrayList<>();
        for (String record : body.split("#\\$#")) {
            if (!record.isEmpty()) {
                records.add(record);
            }
        }
        boolean valid = "POST".equals(exchange.getRequestMethod()) && !records.isEmpty()
                && records.stream().allMatch(r -> r.split(";", -1).length == 4);
        if (valid) {
            clicks.addAll(records);
        }
        exchange.sendResponseHeaders(valid ? 204 : 400, -1);
        exchange.close();
    }
}
