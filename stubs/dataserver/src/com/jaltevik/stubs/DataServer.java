package com.jaltevik.stubs;

import com.jaltevik.ApiProvider;
import com.jaltevik.trcommon.UtilsCommon;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.zenteno.android.smartpush.SmartPushClient;

/**
 * Stand-in for the timetable data server (test scope, and for the app's start). Serves, on a
 * free loopback port, from the sample data in its folder (stubs/dataserver):
 * <ul>
 * <li>/miasta5.tsv: the city list, the file as it is;</li>
 * <li>/dane/download.php?m=&lt;cityId&gt;: the TR1 timetable of a city, a zip of the files in
 * tr1/&lt;cityId&gt;/ made for each request (the app's other query parameters are ignored);</li>
 * <li>/rozklady/&lt;code&gt;.zip: the TR2 timetable of a city, a zip holding &lt;code&gt;.tr2, which
 * Tr2Writer builds for each request from the text files in tr2/&lt;code&gt;/;</li>
 * <li>/rodo/: the consent module's dynamic board (BoardHandler, from rodo/);</li>
 * <li>/push/campaigns and /push/clicks: the push service (CampaignsHandler from
 * push/campaigns.json, ClicksHandler).</li>
 * <li>/geocode/json: the address search's geocoder (GeocodeHandler, from geocode/adresy.tsv).</li>
 * </ul>
 * Anything else answers 404.
 */
public class DataServer {
    private static final Pattern CITY_PARAM = Pattern.compile("(?:^|&)m=(\\d+)(?:&|$)");
    private static final Pattern TR2_PATH = Pattern.compile("/rozklady/(\\w+)\\.zip");

    public final File root;
    public final HttpServer server;
    public final ClicksHandler clicks = new ClicksHandler();

    private DataServer(File root) throws IOException {
        this.root = root;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.createContext("/rodo/", new BoardHandler(new File(root, "rodo")));
        server.createContext("/push/campaigns", new CampaignsHandler(new File(root, "push/campaigns.json")));
        server.createContext("/push/clicks", clicks);
        server.createContext("/geocode/json", new GeocodeHandler(new File(root, "geocode/adresy.tsv")));
        server.start();
    }

    /** root: the folder with the sample data, "stubs/dataserver" from the project root. */
    public static DataServer start(File root) throws IOException {
        return new DataServer(root);
    }

    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/";
    }

    /** Points the app's server addresses (UtilsCommon's public fields, the board and push bases) at this server. */
    public void pointApp() {
        UtilsCommon.baseUrl = url() + "dane/";
        UtilsCommon.downloadUrl = UtilsCommon.baseUrl + "download.php";
        UtilsCommon.citiesUrl = url() + "miasta5.tsv";
        UtilsCommon.timetablesUrl = url() + "rozklady/";
        ApiProvider.baseUrl = url() + "rodo/";
        SmartPushClient.ZENTENO.url = url() + "push/";
        UtilsCommon.geocodeUrl = url() + "geocode/json";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] body = null;
        Matcher tr2 = TR2_PATH.matcher(path);
        if (path.equals("/miasta5.tsv")) {
            body = Files.readAllBytes(new File(root, "miasta5.tsv").toPath());
        } else if (path.equals("/dane/download.php") && query != null) {
            Matcher m = CITY_PARAM.matcher(query);
            if (m.find()) {
                body = zipFolder(new File(root, "tr1/" + m.group(1)));
            }
        } else if (tr2.matches()) {
            String code = tr2.group(1);
            File folder = new File(root, "tr2/" + code);
            if (folder.isDirectory()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    zip.putNextEntry(new ZipEntry(code + ".tr2"));
                    zip.write(Tr2Writer.build(folder));
                    zip.closeEntry();
                }
                body = bytes.toByteArray();
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** The folder's files at the zip's root; null when there is no such folder. */
    private static byte[] zipFolder(File folder) throws IOException {
        File[] files = folder.listFiles(File::isFile);
        if (files == null) {
            return null;
        }
        Arrays.sort(files);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (File file : files) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                zip.write(Files.readAllBytes(file.toPath()));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
