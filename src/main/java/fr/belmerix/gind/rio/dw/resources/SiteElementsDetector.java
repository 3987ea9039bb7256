/*
 * Produces two lists of scene elements for a site, both in coordinates relative to the image size:
 * building footprints fetched from OpenStreetMap through the Overpass API, and tree crowns found
 * by analysing the orthophoto's pixels. For buildings, osmBuildings runs buildingsQuery and
 * queryOverpass once per selector, splits each answer into outer rings with outerOutlines, and
 * projects the rings to pixels. It drops rings mostly outside the site through insideFraction,
 * then reads name, height, roof and colour from the tags. For trees, detectTrees builds an allowed
 * mask with rasterize and derives luminance and a localDeviation texture map. It marks candidate
 * pixels, cleans them with morphology, measures distanceToEdge, and greedily keeps large, spaced
 * centers that standsOut confirms. The helpers keep no shared mutable state and act only on their
 * arguments.
 */
package fr.belmerix.gind.rio.dw.resources;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Detects the site's real-world elements from free data sources.
 * <p>
 * Buildings come from OpenStreetMap (Overpass API, queries clipped to the site's bounding box, with failover across
 * the configured and public endpoints). Trees come from the satellite orthophoto itself, by image analysis:
 * <ul>
 * <li>candidate pixels are green and dark or textured, or dark, non-reddish and textured;
 * <li>the candidate mask is cleaned by morphological opening and closing;
 * <li>crown centers are taken from the distance-to-edge map, largest first, kept apart from each other and confirmed
 * against their surroundings.
 * </ul>
 * </p>
 */
final class SiteElementsDetector {

    private static final Logger LOG = LoggerFactory.getLogger(SiteElementsDetector.class);
    private static final String DEFAULT_OVERPASS_URL = "https://overpass-api.de/api/interpreter";
    private static final String MIRROR_OVERPASS_URL = "https://overpass.kumi.systems/api/interpreter";
    /**
     * Crown radii are in metres. The minimum filters the distance map, and the maximum caps the
     * radius given to any kept crown.
     */
    private static final double MIN_CROWN_RADIUS = 1.5;
    private static final double MAX_CROWN_RADIUS = 6.0;
    /**
     * Caps the crowns kept. Candidates are visited largest first, so once the cap is reached it is
     * the smaller crowns that are dropped.
     */
    private static final int MAX_TREES = 1500;

    /**
     * Maps a latitude/longitude to image pixel coordinates. Callers divide the result by the image
     * width and height to get relative positions.
     */
    interface Projection {
        Point2D toPixel(double latitude, double longitude);
    }

    private SiteElementsDetector() {
    }

    /**
     * Building footprints from OpenStreetMap that lie at least half inside the site, with their estimated height,
     * roof style and wall color.
     */
    static JSONArray osmBuildings(JSONArray sitePoints, Path2D site, Projection projection, int width, int height, String overpassUrl) {
        // The two selector queries are sent separately and their elements concatenated. A query
        // that fails on every endpoint yields null and simply contributes nothing.
        JSONArray buildings = new JSONArray();
        JSONArray elements = new JSONArray();
        for (String query : new String[]{"way[building]", "relation[building][type=multipolygon]"}) {
            JSONObject response = queryOverpass(buildingsQuery(sitePoints, query), overpassUrl);
            JSONArray found = response == null ? null : response.optJSONArray("elements");
            for (int i = 0; found != null && i < found.length(); i++) {
                elements.put(found.get(i));
            }
        }
        for (int i = 0; elements != null && i < elements.length(); i++) {
            JSONObject element = elements.optJSONObject(i);
            if (element == null) {
                continue;
            }
            // Elements without tags get an empty object, so every tag lookup below falls back to
            // its default.
            JSONObject tags = element.optJSONObject("tags") != null ? element.optJSONObject("tags") : new JSONObject();
            // A relation can yield several outer rings, and each one becomes its own building
            // entry sharing the relation's tags.
            for (JSONArray outline : outerOutlines(element)) {
                Path2D.Double pixels = new Path2D.Double();
                JSONArray footprint = new JSONArray();
                for (int k = 0; k < outline.length(); k++) {
                    JSONObject point = outline.getJSONObject(k);
                    Point2D pixel = projection.toPixel(point.getDouble("lat"), point.getDouble("lon"));
                    if (k == 0) {
                        pixels.moveTo(pixel.getX(), pixel.getY());
                    } else {
                        pixels.lineTo(pixel.getX(), pixel.getY());
                    }
                    // Stores each vertex relative to the image and rounded to five decimals. For
                    // example, pixel x 512 on a 1024-wide image is stored as 0.5.
                    footprint.put(new JSONArray().put(round(pixel.getX() / width)).put(round(pixel.getY() / height)));
                }
                pixels.closePath();
                // Fewer than three vertices, counted after the repeated closing point is removed,
                // cannot enclose an area. Footprints with less than half their sampled area inside
                // the site are skipped.
                if (footprint.length() < 3 || insideFraction(pixels, site) < 0.5) {
                    continue;
                }
                buildings.put(new JSONObject()
                        .put("name", buildingName(tags))
                        .put("footprint", footprint)
                        .put("height", buildingHeight(tags))
                        .put("roofStyle", roofStyle(tags))
                        .put("wallColor", tags.optString("building:colour", "#d8d2c4"))
                        .put("source", "osm"));
            }
        }
        LOG.info("OpenStreetMap: {} building(s) inside the site", buildings.length());
        return buildings;
    }

    /**
     * Builds the query's bounding box in Overpass order (south, west, north, east). The start
     * values are the opposite extremes, so the first point replaces them all. The site points use
     * the key "lng", while Overpass geometry uses "lon".
     */
    private static String buildingsQuery(JSONArray sitePoints, String selector) {
        double south = 90.0;
        double west = 180.0;
        double north = -90.0;
        double east = -180.0;
        for (int i = 0; i < sitePoints.length(); i++) {
            JSONObject point = sitePoints.getJSONObject(i);
            south = Math.min(south, point.getDouble("lat"));
            north = Math.max(north, point.getDouble("lat"));
            west = Math.min(west, point.getDouble("lng"));
            east = Math.max(east, point.getDouble("lng"));
        }
        // Locale.ROOT keeps a dot as the decimal separator. For example, points (48.1, 2.3) and
        // (48.2, 2.4) give "(48.1000000,2.3000000,48.2000000,2.4000000)".
        String bbox = String.format(Locale.ROOT, "(%.7f,%.7f,%.7f,%.7f)", south, west, north, east);
        // "out tags geom" returns the tags plus inline coordinates for every node, so
        // outerOutlines can read positions without a second query.
        return "[out:json][timeout:25];" + selector + bbox + ";out tags geom;";
    }

    /**
     * Tries the endpoints in insertion order and returns the first usable JSON answer, or null
     * when all of them fail. The LinkedHashSet keeps that order and drops a URL listed twice, such
     * as the environment one repeated in the setting.
     */
    private static JSONObject queryOverpass(String query, String overpassUrl) {
        Set<String> urls = new LinkedHashSet<>();
        if (System.getenv("INTERNAL_OVERPASS_API") != null) {
            urls.add(System.getenv("INTERNAL_OVERPASS_API"));
        }
        // The Overpass of the "overpass" setting, when given, stands for the public endpoints.
        if (overpassUrl != null && !overpassUrl.isBlank()) {
            urls.add(overpassUrl);
        } else {
            urls.add(DEFAULT_OVERPASS_URL);
            urls.add(MIRROR_OVERPASS_URL);
        }
        // One client serves every attempt: 10 s to connect and 30 s per request, so trying three
        // endpoints can take over a minute at worst.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        for (String url : urls) {
            try {
                HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                        .timeout(Duration.ofSeconds(30))
                        .header("Content-Type", "application/x-www-form-urlencoded")
                        .header("User-Agent", "R-IO Suite 3D generator")
                        .header("Accept", "application/json")
                        .POST(HttpRequest.BodyPublishers.ofString("data=" + URLEncoder.encode(query, StandardCharsets.UTF_8)))
                        .build();
                HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
                String body = response.body() == null ? "" : response.body().trim();
                // A non-200 status, or a body that is not a JSON object such as an error page,
                // moves on to the next endpoint.
                if (response.statusCode() != 200 || !body.startsWith("{")) {
                    LOG.warn("Overpass {} unavailable (HTTP {})", url, response.statusCode());
                    continue;
                }
                JSONObject json = new JSONObject(body);
                // An empty element list that carries a "remark" is treated as a failed answer and
                // retried elsewhere. An empty list without a remark is accepted as "no buildings
                // here".
                if (json.optJSONArray("elements") == null
                        || (json.getJSONArray("elements").isEmpty() && json.has("remark"))) {
                    LOG.warn("Overpass {} answered no element: {}", url, json.optString("remark"));
                    continue;
                }
                return json;
            } catch (Exception e) {
                LOG.warn("Overpass {} unavailable: {}", url, e.getMessage());
            }
        }
        return null;
    }

    /**
     * A way gives one ring from its geometry. A relation gives one ring per "outer" member; inner
     * members are ignored, so courtyards are filled. Any other element type returns an empty list.
     */
    private static List<JSONArray> outerOutlines(JSONObject element) {
        List<JSONArray> outlines = new ArrayList<>();
        if ("way".equals(element.optString("type")) && element.optJSONArray("geometry") != null) {
            outlines.add(withoutClosingPoint(element.getJSONArray("geometry")));
        } else if ("relation".equals(element.optString("type")) && element.optJSONArray("members") != null) {
            JSONArray members = element.getJSONArray("members");
            for (int i = 0; i < members.length(); i++) {
                JSONObject member = members.optJSONObject(i);
                // Four points is the smallest closed ring, a triangle plus its repeated first
                // point.
                if (member == null || !"outer".equals(member.optString("role"))
                        || member.optJSONArray("geometry") == null
                        || member.getJSONArray("geometry").length() < 4) {
                    continue;
                }
                outlines.add(withoutClosingPoint(member.getJSONArray("geometry")));
            }
        }
        return outlines;
    }

    /**
     * Drops the last point only when it equals the first, compared by content with similar. For
     * example, A,B,C,A becomes A,B,C, while A,B,C is kept as is.
     */
    private static JSONArray withoutClosingPoint(JSONArray ring) {
        JSONArray result = new JSONArray();
        for (int i = 0; i < ring.length(); i++) {
            JSONObject point = ring.getJSONObject(i);
            if (i == ring.length() - 1 && ring.length() > 1 && point.similar(ring.getJSONObject(0))) {
                break;
            }
            result.put(point);
        }
        return result;
    }

    /**
     * The name tag wins when present. Otherwise the building value is used with underscores turned
     * into spaces, so "sports_hall" becomes "sports hall building", and "yes" or a missing value
     * becomes "building".
     */
    private static String buildingName(JSONObject tags) {
        if (!tags.optString("name").isBlank()) {
            return tags.getString("name");
        }
        String type = tags.optString("building", "yes");
        return type.equals("yes") ? "building" : type.replace('_', ' ') + " building";
    }

    /**
     * Full height of a building: explicit height tag if any, else storeys reconstructed from `building:levels`, else a
     * typical height for the building value. Capped at 80 m.
     */
    static double buildingHeight(JSONObject tags) {
        // An explicit height counts only above 1 m. Otherwise the levels rule applies: 3 m per
        // storey, plus 1 m, plus 2 m per roof level. For example, 4 levels and 1 roof level give
        // 4*3+1+2 = 15 m.
        Double height = parseNumber(tags.optString("height"));
        if (height != null && height > 1) {
            return Math.min(height, 80);
        }
        Double levels = parseNumber(tags.optString("building:levels"));
        if (levels != null && levels > 0) {
            Double roofLevels = parseNumber(tags.optString("roof:levels"));
            return Math.min(levels * 3 + 1 + (roofLevels == null ? 0 : roofLevels * 2), 80);
        }
        // Reached when neither height nor levels parse to a usable value; unlisted types get 7 m.
        return switch (tags.optString("building", "yes")) {
            case "garage", "garages", "shed", "hut", "carport", "roof", "kiosk" -> 3.0;
            case "industrial", "warehouse", "hangar", "sports_hall", "sports_centre" -> 9.0;
            case "school", "university", "college", "public", "office", "commercial", "retail", "hospital" -> 10.0;
            case "church", "cathedral" -> 18.0;
            case "apartments", "dormitory" -> 12.0;
            case "house", "detached", "semidetached_house", "bungalow", "terrace", "residential" -> 7.0;
            default -> 7.0;
        };
    }

    /**
     * dome and onion give "dome", flat gives "flat", and any other stated shape gives "hip".
     * Without a shape, house-like types and churches get "hip" and everything else "flat".
     */
    private static String roofStyle(JSONObject tags) {
        String shape = tags.optString("roof:shape", "");
        if (shape.equals("dome") || shape.equals("onion")) {
            return "dome";
        }
        if (shape.equals("flat")) {
            return "flat";
        }
        if (!shape.isEmpty()) {
            return "hip";
        }
        return switch (tags.optString("building", "yes")) {
            case "house", "detached", "semidetached_house", "bungalow", "terrace", "church" -> "hip";
            default -> "flat";
        };
    }

    private static Double parseNumber(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        try {
            // Commas become dots, then everything from the first character that is neither digit
            // nor dot is cut. For example, "12,5 m" becomes "12.5". A value starting with another
            // character leaves an empty string, which fails to parse and returns null, as does
            // "1.2.3".
            return Double.parseDouble(value.trim().replace(',', '.').replaceAll("[^0-9.].*$", ""));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * Samples a grid of cell centers over the outline's bounding box and returns the share of
     * in-outline samples that also lie in the site. The step is a twentieth of the larger side but
     * at least 0.5 px. For example, a 40×20 px box uses step 2, which gives at most 20×10 samples.
     */
    static double insideFraction(Path2D outline, Path2D site) {
        Rectangle2D box = outline.getBounds2D();
        double step = Math.max(0.5, Math.max(box.getWidth(), box.getHeight()) / 20.0);
        int inside = 0;
        int total = 0;
        for (double y = box.getMinY() + step / 2; y < box.getMaxY(); y += step) {
            for (double x = box.getMinX() + step / 2; x < box.getMaxX(); x += step) {
                if (!outline.contains(x, y)) {
                    continue;
                }
                total++;
                if (site.contains(x, y)) {
                    inside++;
                }
            }
        }
        // For an outline too thin to catch any sample, the answer is all or nothing, based on
        // whether its box center lies in the site.
        if (total == 0) {
            Rectangle2D bounds = outline.getBounds2D();
            return site.contains(bounds.getCenterX(), bounds.getCenterY()) ? 1.0 : 0.0;
        }
        return inside / (double) total;
    }

    /**
     * Detects tree crowns on the orthophoto inside the site, outside the occupied outlines.
     *
     * @param occupiedOutlines outlines where no tree stands, kept clear with a one-metre margin
     * @param parkingAnchors points kept clear of any crown center
     * @param metersPerPixel ground resolution, to size the filters and the crowns
     * @return crowns kept {"x","y" relative, "radius" meters, "kind", "source"}
     */
    static JSONArray detectTrees(BufferedImage orthophoto, Path2D site, List<Path2D> occupiedOutlines,
            List<Point2D> parkingAnchors, double metersPerPixel) {
        int width = orthophoto.getWidth();
        int height = orthophoto.getHeight();
        // One metre of margin around the occupied outlines
        boolean[] allowed = rasterize(width, height, site, occupiedOutlines, (float) (1.0 / metersPerPixel));
        // getRGB gives packed ARGB ints in row-major order, the same indexing that every mask and
        // map below uses.
        int[] rgb = orthophoto.getRGB(0, 0, width, height, null, 0, width);
        float[] lum = new float[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            int r = (rgb[i] >> 16) & 0xff;
            int g = (rgb[i] >> 8) & 0xff;
            int b = rgb[i] & 0xff;
            // Luminance uses the classic Rec. 601 weights.
            lum[i] = 0.299f * r + 0.587f * g + 0.114f * b;
        }
        // The texture window radius is about one metre. At 0.25 m/px the radius is 4, which gives
        // a 9×9 window.
        int window = Math.max(1, (int) Math.round(1.0 / metersPerPixel));
        float[] texture = localDeviation(lum, width, height, window);
        // Robust reference of the vegetation present on this photo to calibrate the dark-pixel criterion
        List<Float> vegetationLum = new ArrayList<>();
        // Only every seventh pixel is sampled, which is enough to estimate the vegetation
        // brightness cheaply.
        for (int i = 0; i < rgb.length; i += 7) {
            if (allowed[i] && isVegetation(rgb[i])) {
                vegetationLum.add(lum[i]);
            }
        }
        // Fewer than 50 vegetation samples is too little to calibrate, so no trees are reported
        // and nothing is logged.
        if (vegetationLum.size() < 50) {
            return new JSONArray();
        }
        vegetationLum.sort(null);
        // The 45th percentile of sampled vegetation luminance. With 200 samples this is the value
        // at sorted index 90.
        float shadowCeiling = vegetationLum.get((int) (vegetationLum.size() * 0.45));
        float textureFloor = 6f;
        float textureCeiling = 11f;
        boolean[] candidate = new boolean[rgb.length];
        for (int i = 0; i < rgb.length; i++) {
            if (!allowed[i]) {
                continue;
            }
            int color = rgb[i];
            boolean vegetation = isVegetation(color);
            // Dark, non-reddish pixels may be shade within a canopy; they count only when strongly textured
            boolean shadow = lum[i] < 70 && !isReddish(color);
            // Every candidate needs a texture of at least 6. For example, a green pixel with lum
            // 80 and texture 7 passes when shadowCeiling is 95, but at lum 120 it needs a texture
            // of at least 11. A dark, non-green pixel always needs a texture of at least 11.
            candidate[i] = texture[i] >= textureFloor && (vegetation
                    ? lum[i] <= shadowCeiling || texture[i] >= textureCeiling
                    : shadow && texture[i] >= textureCeiling);
        }
        // Opening then closing: removes isolated specks, fills small gaps inside crowns
        int open = Math.max(1, (int) Math.round(0.8 / metersPerPixel));
        int close = Math.max(1, (int) Math.round(1.0 / metersPerPixel));
        // Opening (erode then dilate) over a 0.8 m radius, then closing (dilate then erode) over 1
        // m. The order matters: closing first would merge specks before they are removed.
        candidate = dilate(erode(candidate, width, height, open), width, height, open);
        candidate = erode(dilate(candidate, width, height, close), width, height, close);
        // Dilation in the closing can push candidates back into the margin or outside the site, so
        // the allowed mask is applied again.
        for (int i = 0; i < candidate.length; i++) {
            candidate[i] &= allowed[i];
        }
        // Each candidate pixel's distance to the nearest non-candidate pixel approximates the
        // radius of the largest disc centered there.
        float[] distance = distanceToEdge(candidate, width, height);
        List<int[]> maxima = new ArrayList<>();
        // Every candidate pixel at least 1.5 m from an edge becomes a possible center, not only
        // local peaks. Its sort key is the distance ×10, rounded.
        double minRadiusPx = MIN_CROWN_RADIUS / metersPerPixel;
        for (int i = 0; i < candidate.length; i++) {
            if (candidate[i] && distance[i] >= minRadiusPx) {
                maxima.add(new int[]{i, Math.round(distance[i] * 10)});
            }
        }
        // Largest crowns first: each kept center must be free of the neighboring crowns
        maxima.sort((a, b) -> Integer.compare(b[1], a[1]));
        List<double[]> kept = new ArrayList<>();
        for (int[] maximum : maxima) {
            if (kept.size() >= MAX_TREES) {
                break;
            }
            // Integer division of the flat index gives the row.
            double x = maximum[0] % width;
            double y = maximum[0] / width;
            // The crown radius in metres is capped at 6. For example, 20 px at 0.25 m/px gives 5
            // m.
            double radius = Math.min(MAX_CROWN_RADIUS, distance[maximum[0]] * metersPerPixel);
            boolean isolated = true;
            for (double[] tree : kept) {
                double gap = Math.hypot(tree[0] - x, tree[1] - y) * metersPerPixel;
                // Centers must be at least 90% of the sum of both radii apart; two 3 m crowns need
                // 5.4 m. Pixels near an already kept center are therefore rejected.
                if (gap < 0.9 * (tree[2] + radius)) {
                    isolated = false;
                    break;
                }
            }
            // No crown center within 2 m of a reserved point
            for (Point2D anchor : parkingAnchors) {
                // The anchors are in pixel coordinates, like x and y.
                if (Math.hypot(anchor.getX() - x, anchor.getY() - y) * metersPerPixel < 2.0) {
                    isolated = false;
                }
            }
            if (isolated && standsOut(lum, texture, width, height, x, y, radius / metersPerPixel)) {
                kept.add(new double[]{x, y, radius});
            }
        }
        JSONArray trees = new JSONArray();
        for (double[] tree : kept) {
            // Positions are relative to the image, and the radius is rounded to 0.1 m. Every crown
            // is labelled deciduous.
            trees.put(new JSONObject()
                    .put("x", round(tree[0] / width))
                    .put("y", round(tree[1] / height))
                    .put("radius", Math.round(tree[2] * 10) / 10.0)
                    .put("kind", "deciduous")
                    .put("source", "orthophoto"));
        }
        LOG.info("Orthophoto: {} tree crown(s) detected inside the site", trees.length());
        return trees;
    }

    /**
     * A crown is confirmed when its middle is clearly darker than the surrounding ring, or when its middle is strongly
     * textured.
     */
    private static boolean standsOut(float[] lum, float[] texture, int width, int height, double x, double y, double radiusPx) {
        double inner = 0;
        double outer = 0;
        double innerTexture = 0;
        int innerCount = 0;
        int outerCount = 0;
        int span = (int) Math.ceil(radiusPx * 1.7);
        int step = Math.max(1, span / 12);
        for (int dy = -span; dy <= span; dy += step) {
            for (int dx = -span; dx <= span; dx += step) {
                int px = (int) x + dx;
                int py = (int) y + dy;
                if (px < 0 || py < 0 || px >= width || py >= height) {
                    continue;
                }
                double d = Math.hypot(dx, dy);
                int k = py * width + px;
                if (d <= radiusPx * 0.8) {
                    inner += lum[k];
                    innerTexture += texture[k];
                    innerCount++;
                } else if (d >= radiusPx * 1.2 && d <= radiusPx * 1.7) {
                    outer += lum[k];
                    outerCount++;
                }
            }
        }
        if (innerCount == 0 || outerCount == 0) {
            return false;
        }
        return outer / outerCount - inner / innerCount >= 10 || innerTexture / innerCount >= 15;
    }

    /**
     * Green-dominant pixel: green at least equal to red, and clearly above the average of red and blue.
     */
    private static boolean isVegetation(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        int b = color & 0xff;
        // For example, (80,120,70) passes because 240-150 = 90 > 12, while grey (100,100,100)
        // scores 0 and fails.
        return g >= r && 2 * g - r - b > 12;
    }

    /**
     * Red more than 5% above green.
     */
    private static boolean isReddish(int color) {
        int r = (color >> 16) & 0xff;
        int g = (color >> 8) & 0xff;
        // For example, r 106 with g 100 is reddish, since 106 > 105.
        return r > g * 1.05;
    }

    /**
     * Rasterizes the allowed area (site minus occupied outlines) into a boolean mask, so that a crown never spills
     * onto a building nor outside the perimeter.
     */
    private static boolean[] rasterize(int width, int height, Path2D site, List<Path2D> outlines, float marginPx) {
        BufferedImage mask = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        Graphics2D graphics = mask.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fill(site);
        graphics.setColor(Color.BLACK);
        // draw paints half of the stroke outside the outline, which gives the margin
        graphics.setStroke(new BasicStroke(Math.max(1f, 2f * marginPx)));
        for (Path2D outline : outlines) {
            graphics.fill(outline);
            graphics.draw(outline);
        }
        graphics.dispose();
        boolean[] result = new boolean[width * height];
        byte[] data = ((DataBufferByte) mask.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < result.length; i++) {
            result[i] = (data[i] & 0xff) > 127;
        }
        return result;
    }

    /**
     * Local standard deviation of luminance via summed-area tables: measures the micro-texture.
     */
    private static float[] localDeviation(float[] values, int width, int height, int radius) {
        double[] sums = new double[(width + 1) * (height + 1)];
        double[] squares = new double[(width + 1) * (height + 1)];
        for (int y = 0; y < height; y++) {
            double rowSum = 0;
            double rowSquares = 0;
            for (int x = 0; x < width; x++) {
                double v = values[y * width + x];
                rowSum += v;
                rowSquares += v * v;
                sums[(y + 1) * (width + 1) + (x + 1)] = sums[y * (width + 1) + (x + 1)] + rowSum;
                squares[(y + 1) * (width + 1) + (x + 1)] = squares[y * (width + 1) + (x + 1)] + rowSquares;
            }
        }
        float[] result = new float[values.length];
        for (int y = 0; y < height; y++) {
            int y0 = Math.max(0, y - radius);
            int y1 = Math.min(height, y + radius + 1);
            for (int x = 0; x < width; x++) {
                int x0 = Math.max(0, x - radius);
                int x1 = Math.min(width, x + radius + 1);
                int n = (x1 - x0) * (y1 - y0);
                double s = sums[y1 * (width + 1) + x1] - sums[y0 * (width + 1) + x1] - sums[y1 * (width + 1) + x0]
                        + sums[y0 * (width + 1) + x0];
                double q = squares[y1 * (width + 1) + x1] - squares[y0 * (width + 1) + x1] - squares[y1 * (width + 1) + x0]
                        + squares[y0 * (width + 1) + x0];
                double mean = s / n;
                result[y * width + x] = (float) Math.sqrt(Math.max(0, q / n - mean * mean));
            }
        }
        return result;
    }

    private static boolean[] erode(boolean[] mask, int width, int height, int radius) {
        return morphology(mask, width, height, radius, true);
    }

    private static boolean[] dilate(boolean[] mask, int width, int height, int radius) {
        return morphology(mask, width, height, radius, false);
    }

    /**
     * Separable morphology with running counters over a square window: an erosion keeps a pixel only if the WHOLE
     * window is set — the area counted is that actually covered by the image at the edges.
     */
    private static boolean[] morphology(boolean[] mask, int width, int height, int radius, boolean erode) {
        boolean[] horizontal = new boolean[mask.length];
        for (int y = 0; y < height; y++) {
            int run = 0;
            int[] extents = new int[width];
            for (int x = 0; x < width; x++) {
                extents[x] = mask[y * width + x] ? 1 : 0;
            }
            for (int x = -radius; x < width + radius; x++) {
                if (x + radius < width) {
                    run += extents[x + radius];
                }
                if (x - radius - 1 >= 0) {
                    run -= extents[x - radius - 1];
                }
                if (x < 0 || x >= width) {
                    continue;
                }
                // Erosion compares against the window clipped to the image, so the image border
                // itself does not erode pixels.
                int span = Math.min(width, x + radius + 1) - Math.max(0, x - radius);
                horizontal[y * width + x] = erode ? run == span : run > 0;
            }
        }
        boolean[] result = new boolean[mask.length];
        for (int x = 0; x < width; x++) {
            int run = 0;
            for (int y = -radius; y < height + radius; y++) {
                if (y + radius < height && horizontal[(y + radius) * width + x]) {
                    run++;
                }
                if (y - radius - 1 >= 0 && horizontal[(y - radius - 1) * width + x]) {
                    run--;
                }
                if (y < 0 || y >= height) {
                    continue;
                }
                int span = Math.min(height, y + radius + 1) - Math.max(0, y - radius);
                result[y * width + x] = erode ? run == span : run > 0;
            }
        }
        return result;
    }

    /**
     * Distance (in pixels) from each pixel to the nearest off-mask pixel: two-pass chamfer distance (1 / √2 weights).
     * The image border counts as an edge.
     */
    private static float[] distanceToEdge(boolean[] mask, int width, int height) {
        float[] distance = new float[mask.length];
        float infinity = width + height;
        for (int i = 0; i < mask.length; i++) {
            distance[i] = mask[i] ? infinity : 0;
        }
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                if (distance[i] == 0) {
                    continue;
                }
                float d = distance[i];
                if (x > 0) {
                    d = Math.min(d, distance[i - 1] + 1);
                }
                if (y > 0) {
                    d = Math.min(d, distance[i - width] + 1);
                }
                if (x > 0 && y > 0) {
                    d = Math.min(d, distance[i - width - 1] + 1.4142f);
                }
                if (x + 1 < width && y > 0) {
                    d = Math.min(d, distance[i - width + 1] + 1.4142f);
                }
                // The forward pass caps the left, top and right borders, and the backward pass
                // caps the bottom one.
                if (x == 0 || y == 0 || x == width - 1) {
                    d = Math.min(d, 1);
                }
                distance[i] = d;
            }
        }
        for (int y = height - 1; y >= 0; y--) {
            for (int x = width - 1; x >= 0; x--) {
                int i = y * width + x;
                if (distance[i] == 0) {
                    continue;
                }
                float d = distance[i];
                if (x + 1 < width) {
                    d = Math.min(d, distance[i + 1] + 1);
                }
                if (y + 1 < height) {
                    d = Math.min(d, distance[i + width] + 1);
                }
                if (x + 1 < width && y + 1 < height) {
                    d = Math.min(d, distance[i + width + 1] + 1.4142f);
                }
                if (x > 0 && y + 1 < height) {
                    d = Math.min(d, distance[i + width - 1] + 1.4142f);
                }
                if (y == height - 1) {
                    d = Math.min(d, 1);
                }
                distance[i] = d;
            }
        }
        return distance;
    }

    /**
     * Keeps five decimals; for example, 0.123456 becomes 0.12346.
     */
    private static double round(double value) {
        return Math.round(value * 100000.0) / 100000.0;
    }
}
