/*
 * Stand-in for the push (marketing) service's campaign list, a part of the data server stand-in
 * (test scope). GET ?developer=&device=&rodo= answers, as a JSON array, the campaigns of the
 * sample file (stubs/data/push/campaigns.json) that belong to the developer, run now (from <= now
 * < to, ISO-8601 instants) and were not yet given to that device. Each campaign goes out whole;
 * the app reads id, title, text, type, target, smsBody and browserType. rodo (the device's
 * consent status) is taken and not used.
 */
package com.jaltevik.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CampaignsHandler implements HttpHandler {
    private final File campaigns;
    /** "device/campaign" of every campaign given out. */
    private final Set<String> delivered = new HashSet<>();

    public CampaignsHandler(File campaigns) {
        this.campaigns = campaigns;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = BoardHandler.query(exchange.getRequestURI().getRawQuery());
        String device = query.get("device");
        if (!"GET".equals(exchange.getRequestMethod()) || device == null || device.isEmpty()) {
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
            return;
        }
        Instant now = Instant.now();
        JsonArray due = new JsonArray();
        for (JsonElement element : JsonParser.parseString(Files.readString(campaigns.toPath())).getAsJsonArray()) {
            JsonObject campaign = element.getAsJsonObject();
            if (campaign.get("developer").getAsString().equals(query.get("developer"))
                    && !now.isBefore(Instant.parse(campaign.get("from").getAsString()))
                    && now.isBefore(Instant.parse(campaign.get("to").getAsString()))
                    && delivered.add(device + "/" + campaign.get("id").getAsInt())) {
                due.add(campaign);
            }
        }
        byte[] body = due.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
