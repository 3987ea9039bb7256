/* Stand-in for the outside web services that the site 3D models and the AI chatbot call, which can't be reached from here. They
   listen on one localhost port (the `web-stand-ins-port` setting) and start with the program:
   - the orthophoto tile service, /tiles/<zoom>/<row>/<col>: a blank placeholder image for each tile asked;
   - Overpass, /overpass: the OpenStreetMap elements that the query selects among those it was given (the JSON file named by
     the `overpass-data` setting, read at each query; none by default);
   - r-iopiot, another program of the platform, /riopiot/api/context/applicationContext: its context, made of its own settings
     (the `r-iopiot.*` settings, without that prefix). */
package fr.belmerix.gind.standins.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class WebStandIns {

    private static final Pattern TILE = Pattern.compile("/tiles/(\\d+)/(\\d+)/(\\d+)");

    // the element type, its tag filters and its bounding box (south, west, north, east) in "way[building](s,w,n,e);"
    private static final Pattern SELECTOR = Pattern.compile(";\\s*(node|way|relation)((?:\\[[^\\]]*\\])*)\\(([-\\d.]+),([-\\d.]+),([-\\d.]+),([-\\d.]+)\\)");

    /**
     * Only [key] and [key=value] filters are understood, unlike Overpass with its negated and
     * regular-expression filters: "[name~x]" here asks for a tag whose key is "name~x".
     */
    private static final Pattern FILTER = Pattern.compile("\\[([^\\]=]+)(?:=([^\\]]*))?\\]");

    private static HttpServer server;

    private WebStandIns() {
    }

    /** Starts the stand-ins on the port of the settings (once; none when the port is not set). */
    public static synchronized void start(Map<String, Object> settings) throws IOException {
        if (server != null || settings.get("web-stand-ins-port") == null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(settings.get("web-stand-ins-port").toString())), 0);
        byte[] blankTile = blankTile();
        server.createContext("/tiles/", exchange -> tile(exchange, blankTile));
        server.createContext("/overpass", exchange -> overpass(exchange, (String) settings.get("overpass-data")));
        server.createContext("/riopiot/api/context/applicationContext", exchange -> {
            JSONObject context = new JSONObject();
            settings.forEach((key, value) -> {
                if (key.startsWith("r-iopiot.")) {
                    context.put(key.substring("r-iopiot.".length()), value);
                }
            });
            answer(exchange, 200, "application/json", context.toString().getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private static void tile(HttpExchange exchange, byte[] blankTile) throws IOException {
        if (!TILE.matcher(exchange.getRequestURI().getPath()).matches()) {
            answer(exchange, 404, "text/plain", "No such tile".getBytes(StandardCharsets.UTF_8));
            return;
        }
        answer(exchange, 200, "image/png", blankTile);
    }

    // the placeholder of every tile: a light grey 256 x 256 PNG
    private static byte[] blankTile() throws IOException {
        BufferedImage image = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.LIGHT_GRAY);
        graphics.fillRect(0, 0, 256, 256);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** Answers an Overpass query ("data=" form field, JSON output) with the given elements that it selects. */
    private static void overpass(HttpExchange exchange, String dataFile) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Only the POST body is read, so a query sent as a GET data= parameter ends in the 400
        // below, while the public Overpass service accepts both.
        String query = URLDecoder.decode(body.startsWith("data=") ? body.substring(5) : body, StandardCharsets.UTF_8);
        // Only the first selector after a semicolon is used; the public Overpass service runs
        // every statement of the query.
        Matcher selector = SELECTOR.matcher(query);
        if (!selector.find()) {
            answer(exchange, 400, "text/plain", ("Unsupported query: " + query).getBytes(StandardCharsets.UTF_8));
            return;
        }
        double[] box = new double[4];
        for (int i = 0; i < 4; i++) {
            box[i] = Double.parseDouble(selector.group(3 + i));
        }
        JSONArray given = new JSONArray();
        if (dataFile != null && !dataFile.isBlank() && Files.exists(Path.of(dataFile))) {
            given = new JSONObject(Files.readString(Path.of(dataFile), StandardCharsets.UTF_8)).getJSONArray("elements");
        }
        JSONArray selected = new JSONArray();
        for (int i = 0; i < given.length(); i++) {
            JSONObject element = given.getJSONObject(i);
            if (selector.group(1).equals(element.optString("type")) && hasTags(element.optJSONObject("tags"), selector.group(2)) && inBox(element, box)) {
                selected.put(element);
            }
        }
        // Elements go back as stored in the file, whatever the query's out statement asks for.
        answer(exchange, 200, "application/json", new JSONObject().put("elements", selected).toString().getBytes(StandardCharsets.UTF_8));
    }

    // every [key] of the filters is a tag, every [key=value] a tag of that value
    private static boolean hasTags(JSONObject tags, String filters) {
        Matcher filter = FILTER.matcher(filters);
        while (filter.find()) {
            String value = tags == null ? null : tags.optString(filter.group(1), null);
            if (value == null || filter.group(2) != null && !filter.group(2).equals(value)) {
                return false;
            }
        }
        return true;
    }

    // whether a point of the element (a node, or the geometry of a way or of a relation's members) lies in the box
    private static boolean inBox(JSONObject element, double[] box) {
        JSONArray points = new JSONArray().put(element);
        JSONArray geometry = element.optJSONArray("geometry");
        for (int i = 0; geometry != null && i < geometry.length(); i++) {
            points.put(geometry.get(i));
        }
        JSONArray members = element.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONArray memberGeometry = members.getJSONObject(i).optJSONArray("geometry");
            for (int k = 0; memberGeometry != null && k < memberGeometry.length(); k++) {
                points.put(memberGeometry.get(k));
            }
        }
        for (int i = 0; i < points.length(); i++) {
            JSONObject p = points.getJSONObject(i);
            if (p.has("lat") && p.has("lon") && p.getDouble("lat") >= box[0] && p.getDouble("lat") <= box[2] && p.getDouble("lon") >= box[1]
                    && p.getDouble("lon") <= box[3]) {
                return true;
            }
        }
        return false;
    }
}
