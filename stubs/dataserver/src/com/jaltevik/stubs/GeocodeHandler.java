/*
 * Stand-in for the geocoding service the address search asks (Google's JSON geocoder), a part of
 * the data server stand-in (test scope). GET ?address=<street and number>,<city> (other parameters
 * are taken and not used) looks the address up in the sample file (stubs/dataserver/geocode/
 * adresy.tsv): the rows of that city (case aside) whose street and number begin with the one asked.
 * It answers as the geocoder does: {"status", "results": [{"formatted_address", "geometry":
 * {"location": {"lat", "lng"}, "location_type"}}]}, status OK, ZERO_RESULTS when nothing matches,
 * INVALID_REQUEST without an address and its city.
 */
package com.jaltevik.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;

public class GeocodeHandler implements HttpHandler {
    private final File places;

    public GeocodeHandler(File places) {
        this.places = places;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String address = BoardHandler.query(exchange.getRequestURI().getRawQuery()).get("address");
        int comma = address == null ? -1 : address.lastIndexOf(',');
        JsonObject answer = new JsonObject();
        JsonArray results = new JsonArray();
        if (comma <= 0 || address.substring(comma + 1).trim().isEmpty()) {
            answer.addProperty("status", "INVALID_REQUEST");
        } else {
            String street = address.substring(0, comma).trim().toLowerCase(Locale.ROOT);
            String city = address.substring(comma + 1).trim();
            for (String row : Files.readAllLines(places.toPath(), StandardCharsets.UTF_8)) {
                String[] f = row.split("\t");
                if (row.startsWith("#") || f.length < 6 || !f[0].equalsIgnoreCase(city)
                        || !f[1].toLowerCase(Locale.ROOT).startsWith(street)) {
                    continue;
                }
                JsonObject location = new JsonObject();
                location.addProperty("lat", Double.parseDouble(f[3]));
                location.addProperty("lng", Double.parseDouble(f[4]));
                JsonObject geometry = new JsonObject();
                geometry.add("location", location);
                geometry.addProperty("location_type", f[5]);
                // Each result carries only formatted_address and a geometry with location and
                // location_type. Google's geocoder also gives address_components, place_id, types
                // and a viewport for every result.
                JsonObject result = new JsonObject();
                result.addProperty("formatted_address", f[2]);
                result.add("geometry", geometry);
                results.add(result);
            }
            answer.addProperty("status", results.size() > 0 ? "OK" : "ZERO_RESULTS");
        }
        answer.add("results", results);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        exchange.close();
    }
}
