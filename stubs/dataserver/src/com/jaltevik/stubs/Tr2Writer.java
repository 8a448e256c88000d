/*
 * Reads the city's text files, then gives each stop the set of stops that come after it and before
 * it in any line direction, in first-seen order. It writes the header, then each line's trips,
 * each stop's neighbour lists, the stops and the lines. A line finds its first trip, and a stop
 * its neighbour lists, by a byte offset counted from the start of that section. The four section
 * starts are patched into the header once everything is written.
 */
package com.jaltevik.stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Stand-in for the timetable maker's TR2 export (test scope): builds a city's .tr2 file (README,
 * "TR2 format") from its text files in stubs/dataserver/tr2/&lt;code&gt;/ (README, "Stand-ins"):
 * info.txt, legenda.txt, przystanki.txt, linie.txt and one trip file per line direction. The
 * stops' neighbours are worked out from the line directions.
 */
public class Tr2Writer {
    private final DataOutputStream out;
    private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

    private Tr2Writer() {
        out = new DataOutputStream(bytes);
    }

    /** The .tr2 file of the city whose text files are in folder (named by the city code). */
    public static byte[] build(File folder) throws IOException {
        return new Tr2Writer().write(folder);
    }

    private byte[] write(File folder) throws IOException {
        List<String> info = rows(new File(folder, "info.txt"));
        List<String[]> legend = fields(new File(folder, "legenda.txt"));
        List<String[]> stops = fields(new File(folder, "przystanki.txt"));
        List<String[]> lines = fields(new File(folder, "linie.txt"));
        List<int[]> lineStops = new ArrayList<>();
        List<List<String[]>> lineTrips = new ArrayList<>();
        List<LinkedHashSet<Integer>> next = new ArrayList<>();
        List<LinkedHashSet<Integer>> previous = new ArrayList<>();
        for (int i = 0; i < stops.size(); i++) {
            next.add(new LinkedHashSet<>());
            previous.add(new LinkedHashSet<>());
        }
        int tripCount = 0;
        for (String[] line : lines) {
            List<String> trips = rows(new File(folder, line[4]));
            int[] order = Arrays.stream(trips.remove(0).trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
            lineStops.add(order);
            List<String[]> split = new ArrayList<>();
            for (String trip : trips) {
                split.add(trip.split("\t", -1));
            }
            lineTrips.add(split);
            tripCount += split.size();
            for (int a = 0; a < order.length; a++) {
                for (int b = a + 1; b < order.length; b++) {
                    if (order[a] != order[b]) {
                        next.get(order[a]).add(order[b]);
                        previous.get(order[b]).add(order[a]);
                    }
                }
            }
        }

        // header: 58 bytes of text, nine numbers (the offsets are set at the end), the '1' mark
        byte[] text = new byte[58];
        Arrays.fill(text, 0, 42, (byte) ' ');
        put(text, 0, "TR2 timetable");
        put(text, 23, folder.getName());
        put(text, 26, info.get(0));
        put(text, 36, info.get(1));
        out.write(text);
        for (int n : new int[]{1, 0, stops.size(), lines.size(), tripCount, 0, 0, 0, 0}) {
            out.writeInt(n);
        }
        out.write('1');
        string(info.get(2));
        string(info.get(3));
        string(info.get(4));
        out.writeShort(legend.size());
        for (String[] entry : legend) {
            string(entry[0]);
            string(entry[1]);
        }

        int[] offsets = new int[4];
        offsets[0] = out.size();
        int[] tripStarts = new int[lines.size()];
        for (int l = 0; l < lines.size(); l++) {
            tripStarts[l] = out.size() - offsets[0];
            for (String[] trip : lineTrips.get(l)) {
                out.writeByte((trip[0].contains("R") ? 1 : 0) | (trip[0].contains("S") ? 2 : 0) | (trip[0].contains("N") ? 4 : 0));
                string(trip[1]);
                for (String time : trip[2].trim().split("\\s+")) {
                    out.writeShort(time.equals("-") ? -1
                            : Integer.parseInt(time.substring(0, time.indexOf(':'))) * 60 + Integer.parseInt(time.substring(time.indexOf(':') + 1)));
                }
            }
        }

        offsets[1] = out.size();
        int[] neighbourStarts = new int[stops.size()];
        for (int s = 0; s < stops.size(); s++) {
            neighbourStarts[s] = out.size() - offsets[1];
            for (LinkedHashSet<Integer> set : Arrays.asList(next.get(s), previous.get(s))) {
                out.writeShort(set.size());
                for (int stop : set) {
                    out.writeShort(stop);
                }
            }
        }

        offsets[2] = out.size();
        for (int s = 0; s < stops.size(); s++) {
            String[] stop = stops.get(s);
            out.writeInt(Integer.parseInt(stop[0]));
            string(stop[1]);
            out.writeInt(micro(stop[2]));
            out.writeInt(micro(stop[3]));
            out.writeInt(neighbourStarts[s]);
        }

        offsets[3] = out.size();
        for (int l = 0; l < lines.size(); l++) {
            String[] line = lines.get(l);
            int[] order = lineStops.get(l);
            out.writeInt(Integer.parseInt(line[0]));
            string(line[1]);
            out.writeByte(Integer.parseInt(line[2]));
            string(line[3]);
            string(stops.get(order[0])[1]);
            string(stops.get(order[order.length - 1])[1]);
            out.writeShort(order.length);
            for (int stop : order) {
                out.writeShort(stop);
            }
            out.writeInt(tripStarts[l]);
            out.writeShort(lineTrips.get(l).size());
        }

        byte[] file = bytes.toByteArray();
        ByteBuffer header = ByteBuffer.wrap(file);
        for (int i = 0; i < 4; i++) {
            // The header is 58 bytes of text and then nine ints, so the section offsets are ints
            // six to nine: for i = 0 that is byte 58 + 20 = 78.
            header.putInt(58 + 4 * (5 + i), offsets[i]);
        }
        return file;
    }

    private void string(String s) throws IOException {
        byte[] utf8 = s.getBytes(StandardCharsets.UTF_8);
        out.writeShort(utf8.length);
        out.write(utf8);
    }

    private static void put(byte[] text, int at, String s) {
        byte[] b = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(b, 0, text, at, b.length);
    }

    /** Degrees as micro-degrees; "-" (unknown) as Integer.MIN_VALUE. */
    private static int micro(String degrees) {
        return degrees.equals("-") ? Integer.MIN_VALUE : (int) Math.round(Double.parseDouble(degrees) * 1e6);
    }

    /** The file's rows, less blank ones and those starting with '#'. */
    private static List<String> rows(File file) throws IOException {
        List<String> rows = new ArrayList<>();
        for (String row : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (!row.trim().isEmpty() && !row.startsWith("#")) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static List<String[]> fields(File file) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String row : rows(file)) {
            result.add(row.split("\t", -1));
        }
        return result;
    }
}
