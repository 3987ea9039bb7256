/*
 * Serves two authenticated POST endpoints that turn a geolocated lat/lng footprint into either a
 * GLB 3D model or a site layout plan. generate removes client-supplied file references, may read
 * indoor levels from plan images, fetches a north-up orthophoto from Web-Mercator tiles, and
 * writes temporary image files. It then may ask an AI chatbot for a JSON plan, runs Blender
 * headless on a packaged script, and returns the checked GLB bytes. analyze merges map buildings,
 * an AI vision pass refitted onto the orthophoto, vegetation filtering and tree detection, and
 * returns the plan with the image. The request JSONObject is mutated in place, so later steps
 * depend on keys earlier ones add or remove, and temporary files are deleted in finally blocks.
 */
package fr.belmerix.gind.rio.dw.resources;

import fr.belmerix.gind.generic.application.users.DWUser;
import fr.belmerix.gind.gov.ai.chatbot.client.AIChatbotClient;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbPictureInput;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQuery;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryOnPictures;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.models.generic.modeler.utils.geoloc.trajectory.SiteLayoutObstacles;
import fr.belmerix.gind.rio.dw.resources.gov.SystemResource;

import io.dropwizard.auth.Auth;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.ServiceUnavailableException;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BiPredicate;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The {app} segment is part of the route, but no method reads it.
 */
@Path("/{app}/generic-application/site-3d-model")
public class Site3DModelResource {

    private static final Logger LOG = LoggerFactory.getLogger(Site3DModelResource.class);
    /**
     * Classpath resource that copyScript writes to a fresh temporary file for each Blender run;
     * without it generation fails with IllegalStateException.
     */
    private static final String BLENDER_SCRIPT = "scripts/site_object_blender.py";
    /**
     * Upper bound of 64 MiB on the GLB that Blender writes; checkedModel answers 502 above it.
     */
    private static final int MAX_MODEL_BYTES = 64 * 1024 * 1024;

    // Tile providers tried in order for the north-up satellite view of the footprint.
    private static final String[][] ORTHOPHOTO_PROVIDERS = {
            {"IGN BD ORTHO (Licence Ouverte Etalab 2.0)",
                    "https://data.geopf.fr/wmts?REQUEST=GetTile&SERVICE=WMTS&VERSION=1.0.0"
                            + "&STYLE=normal&TILEMATRIXSET=PM&FORMAT=image/jpeg&LAYER=ORTHOIMAGERY.ORTHOPHOTOS"
                            + "&TILEMATRIX=%d&TILEROW=%d&TILECOL=%d"},
            {"Esri World Imagery (not redistributable)",
                    "https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer"
                            + "/tile/%d/%d/%d"}};
    /**
     * Starting zoom; fetchOrthophoto lowers it one level at a time, down to 10, while the
     * footprint box is wider or taller than ORTHOPHOTO_MAX_PIXELS.
     */
    private static final int ORTHOPHOTO_MAX_ZOOM = 19;
    /**
     * Largest width or height, in Web-Mercator pixels, the footprint box may span at the chosen
     * zoom; the zoom loop stops at 10 even if the box is still larger.
     */
    private static final int ORTHOPHOTO_MAX_PIXELS = 2048;
    /**
     * Metres of imagery downloaded on each side of the footprint box; the same margin, in pixels,
     * bounds how far estimateImageryShift may move the imagery.
     */
    private static final double ORTHOPHOTO_MAX_SHIFT_METERS = 10.0;
    // Maximum repositioning accepted when refitting an AI-declared footprint on the
    // orthophoto.
    private static final double FOOTPRINT_MAX_SHIFT_METERS = 15.0;
    // Maximum fraction of a refitted AI-declared footprint allowed to lie on a Good drawn on
    // the map.
    private static final double FOOTPRINT_MAX_GOOD_OVERLAP = 0.15;

    // Candidate scales tried when refitting an AI-declared outline on the orthophoto.
    private static final double[] FOOTPRINT_SCALES = {0.70, 0.75, 0.80, 0.85, 0.90, 0.95, 1.00, 1.05, 1.10};

    /**
     * System prompt for OBJECT requests; the plan it asks for is checked by dropEnvelopeParts,
     * which reads building.height and the size, position and rotation of each part in the metre
     * frame defined here.
     */
    private static final String PRIMITIVES_PROMPT = """
            You design the 3D model of a real-world object as an assembly of simple primitives, built by Blender.
            The JSON gives its name, type and description. When the object has a footprint on the map, "footprint"
            gives its outline in metres (x east, y north, origin at its centre) and "footprintSize" its extent; a picture
            named "orthophoto" is then the north-up satellite view of that footprint (outlined in red). Other pictures are
            photos of the object: follow them for shapes, proportions and colours.
            Units: metres. Frame: origin at the centre of the object on the ground, x = width (east), y = depth (north),
            z = up. Everything stands on the ground (z >= 0).
            Return only one valid JSON object, without markdown, using this schema:
            {
              "summary": "short visual interpretation",
              "building": {"height": metres, "roofStyle": "flat|hip|dome", "wallColor": "#RRGGBB", "openings": [[[x, y], ...]]},
              "parts": [{"name": "leg", "shape": "box|cylinder|sphere|cone|torus",
                         "size": [sx, sy, sz], "position": [x, y, z], "rotation": [rx, ry, rz],
                         "color": "#RRGGBB", "material": "matte|metal|glass|wood|plastic|fabric|emissive"}]
            }
            Rules:
            - "building" is only for a building whose walls follow the footprint outline (walls, facades with windows
              and roof are then generated from the outline); otherwise set it to null. "parts" then only adds details
              (chimney, porch, awning, antenna...): never a part for the walls, facades, parapets or roof of the building
              itself, which would not follow the outline. "height" is the height of the walls; "roofStyle" is "dome" for
              a curved shell or vault (sports hall, hangar, greenhouse), "flat" for a flat or terrace roof, "hip"
              otherwise. "openings" (optional, in the same metres frame as the footprint) lists
              the open-air areas the building encloses, left at ground level: the pitch of a stadium, an inner courtyard.
            - For any other object, model it entirely with 5 to 60 parts, with realistic real-world dimensions; when a
              footprint is given, the object fills it.
            - "size" is the full extent of the part: box [width, depth, height]; cylinder and cone [diameter x,
              diameter y, height] along z; sphere [diameters]; torus [outer diameter, outer diameter, tube thickness].
              "position" is the centre of the part; "rotation" in degrees around x, y, z.
            - A bar, tube, arm, rail or pole is a cylinder whose size is [thickness, thickness, length], rotated
              [0, 90, 0] to lie along x or [90, 0, 0] to lie along y (never a flat disc of that length).
            - "material": metal only for bare metal (posts, rails, machines); painted walls or panels are "matte",
              windows "glass", lights and screens "emissive".
            - Give the recognisable details (legs, wheels, handles, lids, doors, windows, lamps...), with faithful colours.
            """;

    /**
     * System prompt for requests that are neither OBJECT nor a site analysis with an orthophoto;
     * its plan reaches Blender as aiPlan without further checks in this class.
     */
    private static final String OBJECT_PROMPT = """
            You are preparing a procedural Blender scene for a geolocated R-IO site or object.
            Analyze the supplied JSON description and reference pictures. When a picture named "orthophoto" is
            supplied, it is a north-up satellite view of the object footprint (outlined in red).
            Return only one valid JSON object, without markdown, using this schema:
            {
              "summary": "short visual interpretation",
              "dimensions": {"width": number, "depth": number, "height": number},
              "colors": {"primary": "#RRGGBB", "secondary": "#RRGGBB", "roof": "#RRGGBB"},
              "roofStyle": "flat|gable|hip|none",
              "vegetationDensity": 0.0,
              "details": ["door", "windows", "chimney", "terrace", "path", "trees"]
            }
            Use realistic metric dimensions. Keep vegetationDensity between 0 and 1.
            Do not invent precision that is not visible or described.
            """;

    /**
     * System prompt for site analysis; its normalized 0..1 coordinates are what normalizedPath,
     * snapFootprintsOnOrthophoto and filterVegetation multiply by the image size, and the red,
     * cyan and orange overlays and the 0.1 grid it describes are drawn by
     * Orthophoto.toBase64JpegWithOutline.
     */
    private static final String SITE_LAYOUT_PROMPT = """
            You reconstruct a geolocated site in 3D from its satellite orthophoto.
            The picture named "orthophoto" is north-up and covers exactly the bounding box of the site; the site
            boundary is drawn in red. Its real size in metres is given in the JSON field "orthophoto".
            Positions use normalized image coordinates: x from 0 (left, west) to 1 (right, east),
            y from 0 (top, north) to 1 (bottom, south). A light grid is drawn every 0.1 on the picture, with its
            values written along the top and left edges: use it to read positions precisely.
            The assets declared on the site are already modelled separately: they are drawn in cyan on the picture
            (filled areas = objects and buildings, dashed outlines = surfaces such as a pool or a lawn, dots = small
            objects and people) and listed in the JSON field "modeledGoods". Never list them again (not even with
            another name or a slightly different outline) and never put a hedge on the cyan objects.
            The buildings already known from the map are filled in orange: never list them again either. Only list
            the buildings that are clearly visible but neither cyan nor orange.
            Trees are detected separately on the picture: do not list them ("trees" stays empty).
            Return only one valid JSON object, without markdown, using this schema:
            {
              "summary": "short visual interpretation",
              "buildings": [{"name": "house", "footprint": [[x, y], ...], "height": metres,
                             "roofStyle": "flat|hip|dome", "wallColor": "#RRGGBB",
                             "openings": [[[x, y], ...]]}],
              "pools": [{"footprint": [[x, y], ...]}],
              "trees": [],
              "hedges": [{"line": [[x, y], ...], "width": metres, "height": metres}]
            }
            Rules:
            - Only list what lies inside the red boundary and is clearly visible on the picture.
            - Trace each building roof outline precisely with 4 to 24 points, following its real shape (L shapes, annexes):
              follow the edge of the roof itself, not the surrounding streets, forecourts or parking areas.
              List a large structure once, with its whole outer outline (a stadium is ONE building, not one per stand).
            - "openings" (optional) lists the open-air areas enclosed by a building, left at ground level: the pitch of
              a stadium or an arena, the inner courtyard of a building. Omit it for ordinary buildings.
            - Hedges belong to the vegetation belt along the red boundary: only list hedges that follow the boundary.
              Never place a hedge on a building, a pool, a terrace or a lawn.
            - Heights: typical single-storey house 4 to 6 m, two storeys 7 to 9 m, garden shed 2.5 m,
              apartment block 3 m per storey, stadium stands 20 to 45 m.
            - Never invent objects that are not visible.
            """;

    /**
     * Source of the governance, overpass and orthophoto-tiles properties read by this class.
     */
    private final Configuration configuration;
    private final SystemResource systemResource;
    /**
     * Chatbot client built once in the constructor and shared by all requests.
     */
    private final AiChatbot chatbot;
    // The tile service of the "orthophoto-tiles" setting (a URL with %d for zoom, row and column) stands for the public
    // providers when it is set.
    private final String[][] orthophotoProviders;

    /**
     * Needs the governance property as a String: the chatbot endpoint is derived from it, and a
     * missing value makes the replace call throw, so the resource cannot be built.
     */
    public Site3DModelResource(Configuration configuration, SystemResource systemResource) throws Exception {
        this.configuration = configuration;
        this.systemResource = systemResource;
        // The chatbot URL is the governance URL with /gov rewritten to /GovAIChatbot.
        this.chatbot = AIChatbotClient.createClient(((String) configuration.getProperties().get("governance")).replace("/gov", "/GovAIChatbot"));
        String tiles = (String) configuration.getProperties().get("orthophoto-tiles");
        // Each provider row is {label, URL template}; a configured template fills both slots, so
        // logs and the satellite source show the URL itself as label.
        this.orthophotoProviders = tiles == null || tiles.isBlank() ? ORTHOPHOTO_PROVIDERS : new String[][] {{tiles, tiles}};
    }

    @POST
    @Path("/generate")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces("model/gltf-binary")
    public byte[] generate(@Auth DWUser user, String requestJson) throws Exception {
        JSONObject request = new JSONObject(requestJson);
        // File references of the Blender payload are only ever set here, from server-side files.
        request.remove("satellite");
        // satellite, texture and indoor carry server file paths for the Blender script, so values
        // sent by the client are discarded before the server sets its own.
        request.remove("texture");
        request.remove("indoor");
        // kind defaults to an empty string, which matches neither SURFACE nor OBJECT, so such
        // requests fall back to the blender engine unless engine says otherwise.
        String kind = request.optString("kind", "");
        // Surfaces are built by Blender alone, textured from a custom image or the satellite view.
        if (kind.equals("SURFACE")) {
            return generateSurface(request);
        }
        // An object with 2D plans gets its indoor levels read from them; the decoded plan
        // files are kept until the model is generated.
        List<java.nio.file.Path> planFiles = new ArrayList<>();
        // Only OBJECT requests with a non-empty plans array are read; for other kinds plans stays
        // in the request and is passed on with it.
        if (kind.equals("OBJECT") && request.optJSONArray("plans") != null
                && !request.getJSONArray("plans").isEmpty()) {
            addIndoorLayout(request, planFiles);
        }
        // A layout supplied by the request, or an indoor layout, is rendered by Blender as is.
        // Otherwise objects default to AI-assisted generation and the rest to Blender.
        JSONObject layout = request.optJSONObject("layout");
        // Example: OBJECT with no layout, no indoor and no engine gives ai3d; SITE with engine
        // ai3d gives ai3d; a layout or an indoor result forces blender even when engine is ai3d.
        String engine = layout != null || request.has("indoor")
                ? "blender"
                : request.optString("engine", kind.equals("OBJECT") ? "ai3d" : "blender");
        // An unknown engine is rejected with 400 before any tile is downloaded.
        if (!engine.equals("blender") && !engine.equals("ai3d")) {
            throw new WebApplicationException("Unsupported 3D generation engine: " + engine,
                    Response.Status.BAD_REQUEST);
        }
        if (layout != null) {
            // A supplied layout is handed to Blender under the same aiPlan key an AI plan would
            // use.
            request.put("aiPlan", layout);
            request.remove("layout");
        }
        // Null when points has fewer than 3 entries or the download fails; generation then
        // continues without satellite imagery.
        Orthophoto orthophoto = fetchOrthophotoSafely(request);
        // The pedestrian paths of the request are kept clear of the supplied layout.
        if (layout != null && orthophoto != null) {
            // layout is the object now stored under aiPlan, so changes that SiteLayoutObstacles
            // makes to it reach the Blender payload.
            keepPathsClear(layout, orthophoto, request);
        }
        java.nio.file.Path satelliteFile = null;
        java.nio.file.Path textureFile = null;
        try {
            if (orthophoto != null) {
                // The orthophoto is written as JPEG and referenced by absolute path together with
                // its provider label.
                satelliteFile = Files.createTempFile("gind-site-3d-satellite-", ".jpg");
                ImageIO.write(orthophoto.image(), "jpg", satelliteFile.toFile());
                request.put("satellite", new JSONObject()
                        .put("path", satelliteFile.toAbsolutePath().toString())
                        .put("source", orthophoto.provider()));
            }
            // Custom texture chosen by the user, if any.
            textureFile = writeCustomTexture(request);
            // Both engines end in generateWithBlender; ai3d first asks the chatbot for a plan
            // using the same orthophoto.
            return engine.equals("ai3d")
                    ? generateWithAi(user, request, orthophoto)
                    : generateWithBlender(request);
        } finally {
            // Runs whether generation succeeds or throws, removing the satellite and texture
            // images and the decoded plan images.
            if (satelliteFile != null) {
                Files.deleteIfExists(satelliteFile);
            }
            if (textureFile != null) {
                Files.deleteIfExists(textureFile);
            }
            for (java.nio.file.Path planFile : planFiles) {
                Files.deleteIfExists(planFile);
            }
        }
    }

    /**
     * Reads the indoor levels of the object from the 2D plans of the request, through
     * {@link IndoorPlanReader}, and adds them to the payload as `request.indoor`. The decoded
     * plans are written to temporary files referenced by `path` in the payload; they are
     * listed in planFiles so that the caller deletes them once the model is generated.
     */
    private void addIndoorLayout(JSONObject request, List<java.nio.file.Path> planFiles) throws Exception {
        // plans is removed before the points check, so a footprint of fewer than 3 points also
        // loses its plans.
        JSONArray plans = request.getJSONArray("plans");
        request.remove("plans"); // the plans themselves are not sent to Blender
        JSONArray points = request.optJSONArray("points");
        // Without at least 3 footprint points no plan is decoded and no file is written.
        if (points == null || points.length() < 3) {
            return;
        }
        List<IndoorPlanReader.PlanInput> inputs = new ArrayList<>();
        for (int i = 0; i < plans.length(); i++) {
            JSONObject plan = plans.optJSONObject(i);
            String dataUrl = plan != null ? plan.optString("image", "") : "";
            // A data URL is split at its first comma; an entry with no comma, or one at index 0,
            // is skipped.
            int separator = dataUrl.indexOf(',');
            if (separator <= 0) {
                continue;
            }
            // Malformed Base64 throws IllegalArgumentException and aborts the request, whereas
            // bytes that ImageIO cannot read only skip this plan.
            byte[] bytes = Base64.getDecoder().decode(dataUrl.substring(separator + 1));
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(bytes));
            if (image == null) {
                continue;
            }
            // Each plan is re-encoded as PNG whatever its source format, and its path is recorded
            // in planFiles for generate to delete.
            java.nio.file.Path file = Files.createTempFile("gind-indoor-plan-", ".png");
            ImageIO.write(image, "png", file.toFile());
            planFiles.add(file);
            // Names default to Level 1, Level 2 and so on from the position in the original array,
            // so a skipped entry leaves a gap: a bad second plan makes the third one Level 3.
            // Altitude defaults to 0.
            inputs.add(new IndoorPlanReader.PlanInput(
                    plan.optString("name", "Level " + (i + 1)),
                    plan.optDouble("altitude", 0.0),
                    image, file.toAbsolutePath().toString()));
        }
        if (inputs.isEmpty()) {
            return;
        }
        // The reader gets the decoded images, the lat/lng footprint and the optional config2D
        // object; its result must contain a levels array.
        JSONObject indoor = IndoorPlanReader.indoor(inputs, points, request.optJSONObject("config2D"));
        // indoor is set only when at least one level was read; its presence then forces the
        // blender engine in generate.
        if (!indoor.getJSONArray("levels").isEmpty()) {
            request.put("indoor", indoor);
            LOG.info("Indoor layout of '{}': {} level(s) read from the 2D plans",
                    request.optString("name"), indoor.getJSONArray("levels").length());
        }
    }

    /**
     * Analyzes a site satellite view and returns the structured layout (buildings, pools,
     * trees, hedges) without generating the 3D model. Buildings come from OpenStreetMap and
     * from an AI vision pass on the orthophoto; trees are detected on the picture itself. The
     * orthophoto image is returned too.
     */
    @POST
    @Path("/analyze")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public String analyze(@Auth DWUser user, String requestJson) throws Exception {
        // source=site selects the site prompt in planWithAi and makes fetchOrthophotoSafely align
        // the imagery on the modelled Goods.
        JSONObject request = new JSONObject(requestJson);
        request.put("source", "site");
        Orthophoto orthophoto = fetchOrthophotoSafely(request);
        // Unlike generate, analysis cannot work without imagery, so a failed download gives 503.
        if (orthophoto == null) {
            throw new ServiceUnavailableException(
                    "The satellite view of the site could not be downloaded.");
        }
        JSONObject plan = analyzeSiteLayout(user, request, orthophoto);
        // The cropped orthophoto is returned as a JPEG data URL with its size in metres, so the
        // normalized coordinates of the plan can be mapped back to the ground.
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        ImageIO.write(orthophoto.image(), "jpg", image);
        return new JSONObject()
                .put("plan", plan)
                .put("orthophoto", "data:image/jpeg;base64,"
                        + Base64.getEncoder().encodeToString(image.toByteArray()))
                .put("widthMeters", orthophoto.widthMeters())
                .put("heightMeters", orthophoto.heightMeters())
                .toString();
    }

    /**
     * Order matters: map buildings first, then the AI plan told about them, then site and
     * duplicate checks, then hedge trimming, and tree detection last so it can avoid the final
     * footprints.
     */
    private JSONObject analyzeSiteLayout(DWUser user, JSONObject request, Orthophoto orthophoto) {
        // points has at least 3 entries here, since fetchOrthophotoSafely returns an orthophoto
        // only in that case.
        JSONArray points = request.getJSONArray("points");
        BufferedImage image = orthophoto.image();
        int width = image.getWidth();
        int height = image.getHeight();
        // Metres per pixel along x; the same value is used for distances in any direction.
        double metersPerPixel = orthophoto.widthMeters() / width;
        Path2D.Double site = orthophoto.toPixelPath(points);
        // Goods already modelled on the site: volumes, surfaces and point goods.
        List<Path2D.Double> goods = new ArrayList<>();
        List<Path2D.Double> surfaces = new ArrayList<>();
        List<Point2D> goodPoints = new ArrayList<>();
        JSONArray modeledGoods = request.optJSONArray("modeledGoods");
        // Goods with 3 or more points become pixel polygons, put among surfaces or volumes by
        // their surface flag; a one- or two-point Good is reduced to its first point.
        for (int i = 0; modeledGoods != null && i < modeledGoods.length(); i++) {
            JSONObject good = modeledGoods.getJSONObject(i);
            JSONArray outline = good.optJSONArray("points");
            if (outline == null || outline.length() == 0) {
                continue;
            }
            if (outline.length() >= 3) {
                (good.optBoolean("surface") ? surfaces : goods).add(orthophoto.toPixelPath(outline));
            } else {
                JSONObject point = outline.getJSONObject(0);
                goodPoints.add(orthophoto.toPixel(point.getDouble("lat"), point.getDouble("lng")));
            }
        }
        // Buildings: footprints from OpenStreetMap first, unless they duplicate a Good, then
        // AI-detected ones for what OSM misses.
        JSONArray buildings = new JSONArray();
        List<Path2D.Double> known = new ArrayList<>();
        // The detector gets the site points and pixel polygon, a lat/lng-to-pixel converter, the
        // image size and the overpass property; its footprints are read below as normalized
        // coordinates.
        JSONArray osm = SiteElementsDetector.osmBuildings(points, site,
                orthophoto::toPixel, width, height, (String) configuration.getProperties().get("overpass"));
        for (int i = 0; i < osm.length(); i++) {
            Path2D.Double outline = normalizedPath(osm.getJSONObject(i).getJSONArray("footprint"), width, height);
            // Map buildings lying mostly on a volume Good, or duplicating a surface, are skipped;
            // only those kept count as known for the AI checks below.
            if (duplicatesAGood(outline, goods, true) || duplicatesAGood(outline, surfaces, false)) {
                continue;
            }
            buildings.put(osm.getJSONObject(i));
            known.add(outline);
        }
        String aiError = null;
        JSONObject plan;
        try {
            // The AI works on a copy of the request carrying the kept map footprints under
            // knownBuildings, which are drawn in orange on its picture; the request itself never
            // gets that key.
            JSONObject aiRequest = new JSONObject(request.toString());
            JSONArray knownFootprints = new JSONArray();
            for (int i = 0; i < buildings.length(); i++) {
                knownFootprints.put(buildings.getJSONObject(i).getJSONArray("footprint"));
            }
            aiRequest.put("knownBuildings", knownFootprints);
            // A missing user, a chatbot failure or an unparsable answer all land in the catch
            // below, so analysis degrades to map buildings and detected trees.
            plan = planWithAi(user, aiRequest, orthophoto);
        } catch (Exception e) {
            // Detectors stay useful when the AI is unavailable: OSM buildings + picture trees.
            aiError = e.getMessage();
            LOG.warn("AI analysis of the site '{}' unavailable, layout built without it: {}",
                    request.optString("name"), aiError);
            // An empty plan makes the checks below no-ops and leaves an empty summary to replace.
            plan = new JSONObject();
        }
        // AI footprints must lie mostly inside the site, and AI buildings must not duplicate
        // a building already known from OpenStreetMap.
        for (String key : new String[]{"buildings", "pools"}) {
            JSONArray items = plan.optJSONArray(key);
            for (int i = items != null ? items.length() - 1 : -1; i >= 0; i--) {
                JSONArray footprint = items.optJSONObject(i) != null
                        ? items.getJSONObject(i).optJSONArray("footprint") : null;
                Path2D.Double outline = footprint != null && footprint.length() >= 3
                        ? normalizedPath(footprint, width, height) : null;
                if (outline == null || SiteElementsDetector.insideFraction(outline, site) < 0.5) {
                    dropFootprint(plan, key, items, i, "lies outside the site");
                } else if (key.equals("buildings") && duplicatesAGood(outline, known, true)) {
                    dropFootprint(plan, key, items, i, "duplicates a building of the map");
                } else if (key.equals("buildings")) {
                    // Kept AI buildings are tagged source=ai; map buildings keep whatever fields
                    // osmBuildings gave them.
                    items.getJSONObject(i).put("source", "ai");
                }
            }
        }
        // The final buildings array lists the map buildings first, then the AI buildings that
        // survived.
        JSONArray aiBuildings = plan.optJSONArray("buildings");
        for (int i = 0; aiBuildings != null && i < aiBuildings.length(); i++) {
            buildings.put(aiBuildings.get(i));
        }
        plan.put("buildings", buildings);
        // Trees listed by the AI are dropped: they come from the picture itself.
        plan.put("trees", new JSONArray());
        // With trees just emptied, this call only trims the hedges.
        filterVegetation(plan, orthophoto, request);
        // Trees: detected on the picture, outside anything already modelled.
        List<Path2D> occupied = new ArrayList<>(goods);
        for (String key : new String[]{"buildings", "pools"}) {
            JSONArray items = plan.optJSONArray(key);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONArray footprint = items.getJSONObject(i).optJSONArray("footprint");
                if (footprint != null && footprint.length() >= 3) {
                    occupied.add(normalizedPath(footprint, width, height));
                }
            }
        }
        // Point Goods and the metre scale go to the detector too.
        plan.put("trees", SiteElementsDetector.detectTrees(image, site, occupied, goodPoints,
                metersPerPixel));
        String summary = plan.optString("summary", "");
        String sources = osm.length() + " building(s) from OpenStreetMap, trees detected on the satellite view";
        // Example: with aiError set, the summary reads like "3 building(s) from OpenStreetMap,
        // trees detected on the satellite view (AI analysis unavailable: ...)"; otherwise the AI
        // summary is used unless it is blank.
        plan.put("summary", aiError != null
                ? sources + " (AI analysis unavailable: " + aiError + ")"
                : summary.isBlank() ? sources : summary);
        LOG.info("Site layout of '{}': {} building(s) ({} from OpenStreetMap), {} pool(s), {} tree(s), {} hedge(s)",
                request.optString("name"), countOf(plan, "buildings"), osm.length(),
                countOf(plan, "pools"), countOf(plan, "trees"), countOf(plan, "hedges"));
        return plan;
    }

    /** Polygon in normalized image coordinates, as pixel path. */
    private static Path2D.Double normalizedPath(JSONArray footprint, int width, int height) {
        Path2D.Double outline = new Path2D.Double();
        for (int k = 0; k < footprint.length(); k++) {
            JSONArray point = footprint.optJSONArray(k);
            // Points that are not arrays of at least two values are skipped, and the first valid
            // point starts the path.
            if (point == null || point.length() < 2) {
                continue;
            }
            // Example: [0.25, 0.5] on an 800 x 600 image becomes pixel (200, 300).
            double x = point.optDouble(0) * width;
            double y = point.optDouble(1) * height;
            if (outline.getCurrentPoint() == null) {
                outline.moveTo(x, y);
            } else {
                outline.lineTo(x, y);
            }
        }
        outline.closePath();
        return outline;
    }

    /**
     * Writes the `customTexture` data URL of the request to a temporary file and rewrites the
     * payload to reference it through `texture.path`.
     */
    private java.nio.file.Path writeCustomTexture(JSONObject request) throws Exception {
        String dataUrl = request.optString("customTexture", "");
        // customTexture is removed even when it cannot be parsed, so the raw data URL does not
        // reach Blender.
        request.remove("customTexture");
        int separator = dataUrl.indexOf(',');
        // A value without a comma, or the empty default, means no custom texture and no file.
        if (separator <= 0) {
            return null;
        }
        // The file gets .png when the header mentions png and .jpg otherwise; the decoded bytes
        // are written as they are, without re-encoding.
        String header = dataUrl.substring(0, separator);
        java.nio.file.Path textureFile = Files.createTempFile("gind-asset-3d-texture-",
                header.contains("png") ? ".png" : ".jpg");
        Files.write(textureFile, Base64.getDecoder().decode(dataUrl.substring(separator + 1)));
        // Blender finds the image through texture.path; the caller deletes the returned file.
        request.put("texture", new JSONObject().put("path", textureFile.toAbsolutePath().toString()));
        return textureFile;
    }

    /**
     * Drops the trees and hedge parts of the plan that fall outside the site, within 5 m of a
     * pedestrian path, on a built-looking pixel, inside an occupied footprint or near a point
     * Good; hedges must also stay in a belt along the site boundary.
     */
    private void filterVegetation(JSONObject plan, Orthophoto orthophoto, JSONObject request) {
        // When the plan has no trees array, a detached empty one is used, so the tree loop below
        // does nothing.
        JSONArray trees = plan.optJSONArray("trees") != null
                ? plan.optJSONArray("trees") : new JSONArray();
        JSONArray points = request.optJSONArray("points");
        // Without a site polygon of at least 3 points nothing is trimmed.
        if (points == null || points.length() < 3) {
            return;
        }
        BufferedImage image = orthophoto.image();
        // Metres per pixel comes from the width; the hedge belt computed next is 20% of the
        // smaller side clamped to 4..12 m, e.g. 30 x 50 m gives 6 m, 10 m gives 4 m and 100 m
        // gives 12 m.
        double metersPerPixel = orthophoto.widthMeters() / image.getWidth();
        // Width of the belt along the boundary where hedges may stand (4 to 12 m).
        double belt = Math.max(4.0, Math.min(12.0,
                Math.min(orthophoto.widthMeters(), orthophoto.heightMeters()) * 0.2));
        Path2D.Double site = orthophoto.toPixelPath(points);
        List<Path2D.Double> occupied = new ArrayList<>();
        List<double[]> occupiedPoints = new ArrayList<>();
        JSONArray goods = request.optJSONArray("modeledGoods");
        // Surfaces are skipped. A one- or two-point Good becomes one pixel by repeating its first
        // point three times: the closed path ends back on that point, which getCurrentPoint
        // returns.
        for (int i = 0; goods != null && i < goods.length(); i++) {
            JSONArray goodPoints = goods.getJSONObject(i).optJSONArray("points");
            // Surfaces do not block vegetation: only the other Goods do.
            if (goodPoints == null || goodPoints.length() == 0 || goods.getJSONObject(i).optBoolean("surface")) {
                continue;
            }
            if (goodPoints.length() >= 3) {
                occupied.add(orthophoto.toPixelPath(goodPoints));
            } else {
                Point2D pixel = orthophoto.toPixelPath(new JSONArray()
                        .put(goodPoints.get(0)).put(goodPoints.get(0)).put(goodPoints.get(0)))
                        .getCurrentPoint();
                occupiedPoints.add(new double[]{pixel.getX(), pixel.getY()});
            }
        }
        // Buildings and pools of the plan block vegetation as well; here each footprint entry must
        // be an array of x, y values.
        for (String key : new String[]{"buildings", "pools"}) {
            JSONArray items = plan.optJSONArray(key);
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONArray footprint = items.getJSONObject(i).optJSONArray("footprint");
                if (footprint == null || footprint.length() < 3) {
                    continue;
                }
                Path2D.Double outline = new Path2D.Double();
                for (int k = 0; k < footprint.length(); k++) {
                    double x = footprint.getJSONArray(k).optDouble(0) * image.getWidth();
                    double y = footprint.getJSONArray(k).optDouble(1) * image.getHeight();
                    if (k == 0) {
                        outline.moveTo(x, y);
                    } else {
                        outline.lineTo(x, y);
                    }
                }
                outline.closePath();
                occupied.add(outline);
            }
        }
        // Paths are in pixels; their distances are scaled by metersPerPixel before the 5 m
        // clearance test.
        List<double[][]> paths = pedestrianPaths(orthophoto, request);
        // Free ground for vegetation: inside the site, at least 5 m from every path, not
        // built-looking, outside every occupied footprint and 2 m away from point Goods.
        BiPredicate<Double, Double> free = (x, y) ->
                site.contains(x, y)
                        && paths.stream().noneMatch(path -> distanceToLine(path, x, y)
                        * metersPerPixel < PATH_CLEARANCE_METERS)
                        && !looksBuilt(image, (int) Math.round(x), (int) Math.round(y))
                        && occupied.stream().noneMatch(o -> o.contains(x, y))
                        && occupiedPoints.stream().noneMatch(p -> Math.hypot(p[0] - x, p[1] - y)
                        * metersPerPixel < 2.0);
        // Hedge samples must also lie within belt metres of the nearest edge of the site polygon.
        BiPredicate<Double, Double> allowed = (x, y) ->
                free.test(x, y)
                        && distanceToOutline(site, x, y) * metersPerPixel <= belt;
        // Backwards so remove(i) does not shift unvisited trees; a tree without x or y defaults to
        // -1, left of the image and outside the site, and is dropped.
        for (int i = trees.length() - 1; i >= 0; i--) {
            JSONObject tree = trees.optJSONObject(i);
            if (tree == null || !free.test(tree.optDouble("x", -1.0) * image.getWidth(),
                    tree.optDouble("y", -1.0) * image.getHeight())) {
                trees.remove(i);
            }
        }
        // Hedges: each segment is re-sampled (every 0.5 m) and only its allowed runs remain;
        // runs too short to read as a hedge are dropped.
        JSONArray hedges = plan.optJSONArray("hedges");
        // No hedges key means nothing to trim; hedges is then not written back.
        if (hedges == null) {
            return;
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; i < hedges.length(); i++) {
            JSONObject hedge = hedges.optJSONObject(i);
            JSONArray line = hedge != null ? hedge.optJSONArray("line") : null;
            if (line == null || line.length() < 2) {
                continue;
            }
            List<double[]> run = new ArrayList<>();
            double runLength = 0.0;
            // Each segment is cut into ceil(length / 0.5 m) steps: a 4.2 m segment gives 9 steps,
            // 10 points with its start. Later segments skip step 0, which repeats the previous end
            // point.
            for (int k = 0; k + 1 < line.length(); k++) {
                double x1 = line.getJSONArray(k).optDouble(0) * image.getWidth();
                double y1 = line.getJSONArray(k).optDouble(1) * image.getHeight();
                double x2 = line.getJSONArray(k + 1).optDouble(0) * image.getWidth();
                double y2 = line.getJSONArray(k + 1).optDouble(1) * image.getHeight();
                double length = Math.hypot(x2 - x1, y2 - y1) * metersPerPixel;
                int samples = Math.max(1, (int) Math.ceil(length / 0.5));
                for (int step = k == 0 ? 0 : 1; step <= samples; step++) {
                    double x = x1 + (x2 - x1) * step / samples;
                    double y = y1 + (y2 - y1) * step / samples;
                    // An allowed sample extends the current run and its length; a refused one
                    // closes the run through addHedgeRun, which resets the length to 0.
                    if (allowed.test(x, y)) {
                        if (!run.isEmpty()) {
                            double[] last = run.get(run.size() - 1);
                            runLength += Math.hypot(x - last[0], y - last[1]) * metersPerPixel;
                        }
                        run.add(new double[]{x, y});
                    } else {
                        runLength = addHedgeRun(kept, hedge, run, runLength, image);
                    }
                }
            }
            // The run still open when the line ends is flushed the same way.
            addHedgeRun(kept, hedge, run, runLength, image);
        }
        // Each kept run becomes its own hedge, so one AI hedge can split into several or
        // disappear.
        plan.put("hedges", kept);
    }

    /** Closes a hedge run: runs shorter than 3 m are not worth a hedge. */
    private static double addHedgeRun(JSONArray kept, JSONObject hedge, List<double[]> run,
                                      double runLength, BufferedImage image) {
        // A run needs both 3 m of length and two points to become a hedge.
        if (runLength >= 3.0 && run.size() >= 2) {
            JSONArray line = new JSONArray();
            // The stride keeps about 24 to 48 points: 60 points give every = 2, keeping 0, 2, ...,
            // 58, then 59 is appended. The last point is appended regardless, so it repeats when
            // the stride already reached it.
            int every = Math.max(1, run.size() / 24);
            for (int k = 0; k < run.size(); k += every) {
                line.put(new JSONArray()
                        .put(run.get(k)[0] / image.getWidth())
                        .put(run.get(k)[1] / image.getHeight()));
            }
            double[] last = run.get(run.size() - 1);
            line.put(new JSONArray()
                    .put(last[0] / image.getWidth())
                    .put(last[1] / image.getHeight()));
            // The other fields of the hedge, such as width and height, are carried over by copying
            // its JSON text and replacing line.
            kept.put(new JSONObject(hedge.toString()).put("line", line));
        }
        // The run list belongs to the caller; clearing it and returning 0 starts a fresh run.
        run.clear();
        return 0.0;
    }

    // Minimum distance kept between vegetation and a pedestrian path.
    private static final double PATH_CLEARANCE_METERS = 5.0;

    /**
     * Converts the pedestrian paths from orthophoto pixels to metres from the top-left corner, x
     * east and y south, and passes them with the layout and the orthophoto size to
     * SiteLayoutObstacles; the four counts it returns are logged.
     */
    private void keepPathsClear(JSONObject plan, Orthophoto orthophoto, JSONObject request) {
        BufferedImage image = orthophoto.image();
        // Each axis has its own scale: a 40 m wide, 400 px image gives 0.1 m per column, so pixel
        // x 120 becomes 12 m.
        double metersPerColumn = orthophoto.widthMeters() / image.getWidth();
        double metersPerRow = orthophoto.heightMeters() / image.getHeight();
        List<double[][]> paths = new ArrayList<>();
        for (double[][] pixels : pedestrianPaths(orthophoto, request)) {
            double[][] path = new double[pixels.length][];
            for (int k = 0; k < pixels.length; k++) {
                path[k] = new double[]{pixels[k][0] * metersPerColumn, pixels[k][1] * metersPerRow};
            }
            paths.add(path);
        }
        // The returned counts are read as buildings, pools and trees removed, then hedges cut.
        int[] removed = SiteLayoutObstacles.keepPathsClear(plan, paths,
                orthophoto.widthMeters(), orthophoto.heightMeters());
        LOG.info("Site layout: {} building(s), {} pool(s), {} tree(s) removed from the {} pedestrian path(s), {} hedge(s) cut",
                removed[0], removed[1], removed[2], paths.size(), removed[3]);
    }

    /** Pedestrian paths of the request, converted to orthophoto pixels. */
    private static List<double[][]> pedestrianPaths(Orthophoto orthophoto, JSONObject request) {
        List<double[][]> paths = new ArrayList<>();
        JSONArray requestPaths = request.optJSONArray("paths");
        for (int i = 0; requestPaths != null && i < requestPaths.length(); i++) {
            JSONArray line = requestPaths.optJSONArray(i);
            // A path needs at least two points; shorter or non-array entries are skipped.
            if (line == null || line.length() < 2) {
                continue;
            }
            double[][] pixels = new double[line.length()][];
            for (int k = 0; k < line.length(); k++) {
                // Each point is converted alone by wrapping it in a one-point array; the closed
                // path ends on that point, which getCurrentPoint returns.
                Point2D pixel = orthophoto.toPixelPath(new JSONArray().put(line.get(k))).getCurrentPoint();
                pixels[k] = new double[]{pixel.getX(), pixel.getY()};
            }
            paths.add(pixels);
        }
        return paths;
    }

    /**
     * Smallest distance from (x, y) to the segments of the polyline; a one-point line has no
     * segment and returns Double.MAX_VALUE, which never falls under a clearance.
     */
    private static double distanceToLine(double[][] line, double x, double y) {
        double best = Double.MAX_VALUE;
        for (int i = 1; i < line.length; i++) {
            best = Math.min(best, Line2D.ptSegDist(line[i - 1][0], line[i - 1][1],
                    line[i][0], line[i][1], x, y));
        }
        return best;
    }

    /**
     * Walks the segments of the path, treating SEG_CLOSE as a segment back to the last moveTo;
     * only the first coordinate pair of each segment is read, which suits the straight-edged paths
     * built in this class.
     */
    private static double distanceToOutline(Path2D.Double outline, double x, double y) {
        double best = Double.MAX_VALUE;
        double startX = 0, startY = 0, lastX = 0, lastY = 0;
        double[] coords = new double[6];
        PathIterator it = outline.getPathIterator(null);
        while (!it.isDone()) {
            int type = it.currentSegment(coords);
            if (type == PathIterator.SEG_MOVETO) {
                startX = lastX = coords[0];
                startY = lastY = coords[1];
            } else {
                // On SEG_CLOSE coords holds no point, so the start of the subpath is used instead.
                double nx = type == PathIterator.SEG_CLOSE ? startX : coords[0];
                double ny = type == PathIterator.SEG_CLOSE ? startY : coords[1];
                best = Math.min(best, Line2D.ptSegDist(lastX, lastY, nx, ny, x, y));
                lastX = nx;
                lastY = ny;
            }
            it.next();
        }
        return best;
    }

    /** Whether the 3x3 pixels around (x, y) look built rather than vegetation: redder than
     *  green and not dark. */
    private static boolean looksBuilt(BufferedImage image, int x, int y) {
        // Averages the 3x3 block around (x, y), counting only pixels inside the image, so fewer
        // pixels count at the edges.
        double r = 0, g = 0, b = 0;
        int count = 0;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -1; dy <= 1; dy++) {
                int px = x + dx, py = y + dy;
                if (px < 0 || py < 0 || px >= image.getWidth() || py >= image.getHeight()) {
                    continue;
                }
                int color = image.getRGB(px, py);
                r += (color >> 16) & 0xff;
                g += (color >> 8) & 0xff;
                b += color & 0xff;
                count++;
            }
        }
        // A point whose whole block lies outside the image is not considered built.
        if (count == 0) {
            return false;
        }
        r /= count; g /= count; b /= count;
        // Example: mean (120, 110, 90) is built, since 120 > 112.2 and the brightest channel 120 >
        // 63.75; (100, 100, 80) is not, red being less than 2% above green.
        return r > g * 1.02 && Math.max(r, Math.max(g, b)) > 255 * 0.25;
    }

    /** Builds an asset surface entirely in Blender, textured from the satellite view of the
     *  surface or from a custom image. */
    private byte[] generateSurface(JSONObject request) throws Exception {
        // surfaceSource defaults to SATELLITE; a value other than SATELLITE or CUSTOM_TEXTURE adds
        // no image reference at all.
        String source = request.optString("surfaceSource", "SATELLITE");
        java.nio.file.Path textureFile = null;
        try {
            if (source.equals("SATELLITE")) {
                Orthophoto orthophoto = fetchOrthophotoSafely(request);
                // A failed download is not an error: the surface is then built with no satellite
                // reference.
                if (orthophoto != null) {
                    textureFile = Files.createTempFile("gind-asset-3d-satellite-", ".jpg");
                    ImageIO.write(orthophoto.image(), "jpg", textureFile.toFile());
                    request.put("satellite", new JSONObject()
                            .put("path", textureFile.toAbsolutePath().toString())
                            .put("source", orthophoto.provider()));
                }
            } else if (source.equals("CUSTOM_TEXTURE")) {
                textureFile = writeCustomTexture(request);
                // A CUSTOM_TEXTURE surface without a usable data URL is rejected with 400.
                if (textureFile == null) {
                    throw new WebApplicationException("The custom texture of the surface is missing.",
                            Response.Status.BAD_REQUEST);
                }
            }
            // Removes customTexture on the SATELLITE path too, where writeCustomTexture did not
            // run.
            request.remove("customTexture");
            request.remove("pictures"); // pictures are not used for surfaces
            return generateWithBlender(request);
        } finally {
            if (textureFile != null) {
                Files.deleteIfExists(textureFile);
            }
        }
    }

    private byte[] generateWithBlender(JSONObject request) throws Exception {
        // Null when BLENDER_HOME is unset or points at nothing executable; generation is then
        // refused with 503.
        String blender = findBlenderExecutable();
        if (blender == null) {
            throw new ServiceUnavailableException(
                    "Blender is unavailable. Configure BLENDER_HOME on the R-IO server.");
        }
        // Four temporary files per run, deleted in the finally block whether Blender succeeds,
        // fails or times out.
        java.nio.file.Path script = Files.createTempFile("gind-site-3d-", ".py");
        java.nio.file.Path input = Files.createTempFile("gind-site-3d-", ".json");
        java.nio.file.Path output = Files.createTempFile("gind-site-3d-", ".glb");
        java.nio.file.Path log = Files.createTempFile("gind-site-3d-", ".log");
        try {
            copyScript(script);
            Files.writeString(input, request.toString(), StandardCharsets.UTF_8);
            // --background runs without a window and --factory-startup ignores user preferences;
            // the arguments after -- (input JSON, output GLB) are left for the script. Output and
            // errors go to the log file, read only on failure.
            Process process = new ProcessBuilder(blender, "--background", "--factory-startup",
                    "--python", script.toString(), "--", input.toString(), output.toString())
                    .redirectErrorStream(true).redirectOutput(log.toFile()).start();
            // The run is capped at 120 s; a process still alive is killed before the 503 is
            // thrown.
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                throw new ServiceUnavailableException("Blender generation timed out after 120 seconds.");
            }
            // An empty output also counts as failure, since the .glb file exists before Blender
            // writes to it.
            if (process.exitValue() != 0 || Files.size(output) == 0) {
                String detail = Files.readString(log, StandardCharsets.UTF_8);
                LOG.warn("Blender site generation failed: {}", detail);
                throw new ServiceUnavailableException("Blender failed to generate the GLB. See the R-IO server log.");
            }
            return checkedModel(Files.readAllBytes(output));
        } finally {
            Files.deleteIfExists(script);
            Files.deleteIfExists(input);
            Files.deleteIfExists(output);
            Files.deleteIfExists(log);
        }
    }

    /**
     * The AI plan is stored as aiPlan and rendered by Blender like a supplied layout.
     */
    private byte[] generateWithAi(DWUser user, JSONObject request, Orthophoto orthophoto) throws Exception {
        request.put("aiPlan", planWithAi(user, request, orthophoto));
        return generateWithBlender(request);
    }

    private JSONObject planWithAi(DWUser user, JSONObject request, Orthophoto orthophoto) throws Exception {
        // 401 without a user; in analyze this is caught and turns into a degraded layout.
        if (user == null) {
            throw new WebApplicationException("An authenticated R-IO user is required for AI 3D generation.",
                    Response.Status.UNAUTHORIZED);
        }
        // The chatbot context comes from the collaboration and knowledge space the user is
        // currently working in.
        GJaxbContext context = AIChatbotClient.createContextFromUserProject(
                user.getCurrentCollaborationName(), user.getCurrentKnowledgeSpaceName(), systemResource.getSystemClient());
        // The site prompt needs both an orthophoto and source=site; otherwise OBJECT gets the
        // primitives prompt and any other kind the object prompt. An OBJECT request with
        // source=site and an orthophoto therefore gets the site prompt.
        boolean siteLayout = orthophoto != null && "site".equals(request.optString("source"));
        boolean objectAsset = "OBJECT".equals(request.optString("kind"));
        String prompt = siteLayout
                ? SITE_LAYOUT_PROMPT
                : objectAsset ? PRIMITIVES_PROMPT : OBJECT_PROMPT;
        // The user message is a copy without pictures, the satellite file path or knownBuildings;
        // pictures and known buildings reach the chatbot as images instead.
        JSONObject userRequest = new JSONObject(request.toString());
        userRequest.remove("pictures");
        userRequest.remove("satellite");
        userRequest.remove("knownBuildings");
        if (objectAsset) {
            // For objects, the lat/lng points are replaced by footprint and footprintSize in
            // metres; other kinds keep their points.
            addFootprintInMetres(userRequest, request.optJSONArray("points"));
        }
        // Sizes rounded to 0.1 m and the pixel size let the model relate the normalized frame of
        // the prompt to the ground.
        if (orthophoto != null) {
            // Real size of the orthophoto in metres.
            userRequest.put("orthophoto", new JSONObject()
                    .put("widthMeters", Math.round(orthophoto.widthMeters() * 10.0) / 10.0)
                    .put("heightMeters", Math.round(orthophoto.heightMeters() * 10.0) / 10.0)
                    .put("pixelWidth", orthophoto.image().getWidth())
                    .put("pixelHeight", orthophoto.image().getHeight()));
        }
        List<GJaxbPictureInput> pictures = new ArrayList<>();
        // The orthophoto picture is the annotated copy carrying the red boundary, cyan Goods,
        // orange known buildings and the grid.
        if (orthophoto != null) {
            GJaxbPictureInput picture = new GJaxbPictureInput();
            picture.setPictureId("orthophoto");
            picture.setPictureMimeType("image/jpeg");
            picture.setPictureDataEncodedBase64(orthophoto.toBase64JpegWithOutline(
                    request.optJSONArray("points"), request.optJSONArray("modeledGoods"),
                    request.optJSONArray("knownBuildings")));
            pictures.add(picture);
        }
        // Reference pictures of the object, given as data URLs.
        if (request.optJSONArray("pictures") != null) {
            // Each reference picture is named reference-N after its position in the array, so
            // skipped entries leave gaps; entries without a comma are skipped.
            for (int i = 0; i < request.getJSONArray("pictures").length(); i++) {
                String dataUrl = request.getJSONArray("pictures").optString(i, "");
                int separator = dataUrl.indexOf(',');
                if (separator > 0) {
                    GJaxbPictureInput picture = new GJaxbPictureInput();
                    picture.setPictureId("reference-" + (i + 1));
                    String header = dataUrl.substring(0, separator);
                    // The MIME type is read between data: and the first semicolon; a header that
                    // does not start with data: is assumed to be image/jpeg.
                    picture.setPictureMimeType(header.startsWith("data:")
                            ? header.substring(5, header.indexOf(';')) : "image/jpeg");
                    picture.setPictureDataEncodedBase64(dataUrl.substring(separator + 1));
                    pictures.add(picture);
                }
            }
        }
        String responseText;
        // Any picture switches to the picture query; with no orthophoto and no reference picture a
        // text-only query is sent with the same context and prompt.
        if (!pictures.isEmpty()) {
            GJaxbQueryOnPictures query = new GJaxbQueryOnPictures();
            query.setContext(context);
            query.setSystemMessage(prompt);
            query.getPictureInput().addAll(pictures);
            query.getUserMessage().add(userRequest.toString());
            responseText = chatbot.queryOnPictures(query).getResponse();
        } else {
            GJaxbQuery query = new GJaxbQuery();
            query.setContext(context);
            query.setSystemMessage(prompt);
            query.getUserMessage().add(userRequest.toString());
            responseText = chatbot.query(query).getResponse();
        }
        // Fails with 502 when the answer is null or holds no braces.
        JSONObject aiPlan = parseJsonObject(responseText);
        // The AI footprints of a site are refitted onto the orthophoto.
        if (siteLayout) {
            // Only site footprints are refitted, since only they are in the normalized image
            // frame.
            snapFootprintsOnOrthophoto(aiPlan, orthophoto, request.optJSONArray("modeledGoods"));
        }
        // provider names the chatbot selected in the context; it is logged and kept in the plan.
        aiPlan.put("provider", context.getSelectedAiChatBot().value());
        if (objectAsset) {
            // dropEnvelopeParts uses the metre footprint computed earlier, so it does nothing when
            // the object had fewer than 3 points.
            dropEnvelopeParts(aiPlan, userRequest.optJSONArray("footprint"), request.optString("name"));
            LOG.info("AI 3D object '{}' ({}): {} part(s), building {} - {}",
                    request.optString("name"), aiPlan.get("provider"),
                    countOf(aiPlan, "parts"), aiPlan.optJSONObject("building") != null,
                    aiPlan.optString("summary"));
        }
        LOG.info("AI 3D plan for '{}' ({}): {} building(s), {} pool(s), {} tree(s), {} hedge(s) - {}",
                request.optString("name"), aiPlan.get("provider"), countOf(aiPlan, "buildings"),
                countOf(aiPlan, "pools"), countOf(aiPlan, "trees"), countOf(aiPlan, "hedges"),
                aiPlan.optString("summary"));
        return aiPlan;
    }

    /**
     * A GLB starts with a 12-byte header whose first four bytes are glTF, hence the minimum size;
     * anything else, or more than 64 MiB, is answered with 502.
     */
    private byte[] checkedModel(byte[] bytes) {
        if (bytes == null || bytes.length < 12 || bytes.length > MAX_MODEL_BYTES
                || bytes[0] != 'g' || bytes[1] != 'l' || bytes[2] != 'T' || bytes[3] != 'F') {
            throw new WebApplicationException("The generator response is not a valid GLB file.",
                    Response.Status.BAD_GATEWAY);
        }
        return bytes;
    }

    /** Replaces the object points with its footprint in metres (x east / y north, origin at
     *  its centre) and the extent of that footprint. */
    private static void addFootprintInMetres(JSONObject userRequest, JSONArray points) {
        // points is removed even when it is too short to convert, so the AI does not see raw
        // lat/lng for an object.
        userRequest.remove("points");
        if (points == null || points.length() < 3) {
            return;
        }
        // The origin is the average of the vertices, not the area centroid: extra vertices along
        // one side pull it toward that side.
        double lat0 = 0, lng0 = 0;
        for (int i = 0; i < points.length(); i++) {
            lat0 += points.getJSONObject(i).getDouble("lat") / points.length();
            lng0 += points.getJSONObject(i).getDouble("lng") / points.length();
        }
        double cosLat = Math.cos(Math.toRadians(lat0));
        JSONArray footprint = new JSONArray();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < points.length(); i++) {
            // Local flat approximation: 111,320 m per degree of longitude times cos(latitude) and
            // 110,540 m per degree of latitude. At latitude 60 (cos 0.5), 0.0001 degree east is
            // about 5.57 m.
            double x = (points.getJSONObject(i).getDouble("lng") - lng0) * 111_320 * cosLat;
            double y = (points.getJSONObject(i).getDouble("lat") - lat0) * 110_540;
            // Vertices are rounded to the centimetre; the extent below uses the unrounded values.
            footprint.put(new JSONArray()
                    .put(Math.round(x * 100.0) / 100.0).put(Math.round(y * 100.0) / 100.0));
            minX = Math.min(minX, x);
            maxX = Math.max(maxX, x);
            minY = Math.min(minY, y);
            maxY = Math.max(maxY, y);
        }
        userRequest.put("footprint", footprint);
        // Example: a 12.34 m by 8.76 m spread gives width 12.3 and depth 8.8.
        userRequest.put("footprintSize", new JSONObject()
                .put("width", Math.round((maxX - minX) * 10.0) / 10.0)
                .put("depth", Math.round((maxY - minY) * 10.0) / 10.0));
    }

    /** Drops, when the AI plan has a `building`, the parts that redraw its envelope: a slab
     *  covering most of the footprint, a wall strip along a side of it, a giant part much
     *  taller than the walls, or a part above the walls that does not stand on the roof
     *  outline. */
    private static void dropEnvelopeParts(JSONObject aiPlan, JSONArray footprint, String name) {
        // Parts are pruned only when the plan has a building and the footprint has 3 or more
        // points.
        JSONArray parts = aiPlan.optJSONArray("parts");
        JSONObject building = aiPlan.optJSONObject("building");
        // Without a building, the parts model the whole object and are left as they are.
        if (building == null || parts == null || footprint == null || footprint.length() < 3) {
            return;
        }
        List<double[]> outline = new ArrayList<>();
        double minX = Double.MAX_VALUE, maxX = -Double.MAX_VALUE;
        double minY = Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
        for (int i = 0; i < footprint.length(); i++) {
            double x = footprint.getJSONArray(i).getDouble(0);
            double y = footprint.getJSONArray(i).getDouble(1);
            outline.add(new double[]{x, y});
            minX = Math.min(minX, x); maxX = Math.max(maxX, x);
            minY = Math.min(minY, y); maxY = Math.max(maxY, y);
        }
        double width = maxX - minX, depth = maxY - minY;
        // Wall height defaults to 6 m when the building has no numeric height.
        double wallHeight = building.optDouble("height", 6.0);
        // A footprint with zero width or depth cannot be compared against and leaves the parts
        // unchanged.
        if (width <= 0 || depth <= 0) {
            return;
        }
        JSONArray kept = new JSONArray();
        List<String> dropped = new ArrayList<>();
        for (int i = 0; i < parts.length(); i++) {
            JSONObject part = parts.optJSONObject(i);
            JSONArray size = part != null ? part.optJSONArray("size") : null;
            JSONArray position = part != null ? part.optJSONArray("position") : null;
            // Parts without a 3-value size and a 3-value position cannot be measured and are kept
            // as given.
            if (size == null || size.length() < 3 || position == null || position.length() < 3) {
                kept.put(part);
                continue;
            }
            // Extents are those of the rotated part's axis-aligned box, so a cylinder rotated [0,
            // 90, 0] is measured along x.
            double[] extent = rotatedExtent(size.optDouble(0, 0.0), size.optDouble(1, 0.0), size.optDouble(2, 0.0),
                    part.optJSONArray("rotation"));
            double ex = extent[0], ey = extent[1], ez = extent[2];
            double px = position.optDouble(0, 0.0), py = position.optDouble(1, 0.0), pz = position.optDouble(2, 0.0);
            // Example with a 20 x 10 m footprint and 6 m walls: a slab spans at least 14 x 7 m; a
            // strip along x is at least 12 m long, at most 2 m deep (max(2, 0.8)), and reaches
            // within 1.5 m of the south or north edge; a giant is at least 10 m across and taller
            // than 10 m (max(10, 9)).
            boolean slab = ex >= 0.70 * width && ey >= 0.70 * depth;
            boolean stripAlongX = ex >= 0.60 * width && ey <= Math.max(2, 0.08 * depth)
                    && (py - ey / 2 <= minY + 0.15 * depth || py + ey / 2 >= maxY - 0.15 * depth);
            boolean stripAlongY = ey >= 0.60 * depth && ex <= Math.max(2, 0.08 * width)
                    && (px - ex / 2 <= minX + 0.15 * width || px + ex / 2 >= maxX - 0.15 * width);
            boolean giant = Math.max(ex, ey) >= 0.5 * Math.max(width, depth)
                    && ez > Math.max(10.0, 1.5 * wallHeight);
            // A part above the walls must stand on the roof outline.
            boolean onRoof = pz - ez / 2 >= 0.8 * wallHeight;
            // A part whose bottom is at or above 80% of the wall height, 4.8 m for 6 m walls,
            // needs 85% of its 7x7 sample grid inside the footprint.
            boolean offRoof = onRoof && insideFraction(px, py, ex, ey, outline) < 0.85;
            if (slab || stripAlongX || stripAlongY || giant || offRoof) {
                // Unnamed parts are reported as "part i" after their index.
                dropped.add(part.optString("name", "part " + i));
            } else {
                kept.put(part);
            }
        }
        // The plan is rewritten only when a part was dropped; the dropped names are kept under
        // droppedEnvelopeParts.
        if (!dropped.isEmpty()) {
            aiPlan.put("parts", kept);
            aiPlan.put("droppedEnvelopeParts", new JSONArray(dropped));
            LOG.info("AI 3D object '{}': {} part(s) redrawing the building envelope or off its roof dropped {}",
                    name, dropped.size(), dropped);
        }
    }

    /** Bounding dimensions of a box once rotated: the axis-aligned extent of its 8 corners. */
    static double[] rotatedExtent(double sx, double sy, double sz, JSONArray rotation) {
        // Angles are in degrees; a missing rotation or component counts as 0.
        double rx = Math.toRadians(rotation != null ? rotation.optDouble(0, 0.0) : 0);
        double ry = Math.toRadians(rotation != null ? rotation.optDouble(1, 0.0) : 0);
        double rz = Math.toRadians(rotation != null ? rotation.optDouble(2, 0.0) : 0);
        double cx = Math.cos(rx), sxr = Math.sin(rx);
        double cy = Math.cos(ry), syr = Math.sin(ry);
        double cz = Math.cos(rz), szr = Math.sin(rz);
        // r is Rz * Ry * Rx: rotation about x first, then y, then z, all about fixed axes.
        double[][] r = {
                {cz * cy, cz * syr * sxr - szr * cx, cz * syr * cx + szr * sxr},
                {szr * cy, szr * syr * sxr + cz * cx, szr * syr * cx - cz * sxr},
                {-syr, cy * sxr, cy * cx}};
        double[] half = {Math.abs(sx) / 2, Math.abs(sy) / 2, Math.abs(sz) / 2};
        double[] extent = new double[3];
        for (int i = 0; i < 3; i++) {
            // Each extent sums the absolute matrix entries of its row times the half sizes, the
            // exact bounds of the rotated box. Example: size [1, 0.2, 4] rotated [0, 90, 0] gives
            // [4, 0.2, 1].
            extent[i] = 2 * (Math.abs(r[i][0]) * half[0] + Math.abs(r[i][1]) * half[1] + Math.abs(r[i][2]) * half[2]);
        }
        return extent;
    }

    /** Fraction of a centered footprint that falls inside the outline (7x7 sample grid). */
    private static double insideFraction(double cx, double cy, double ex, double ey, List<double[]> outline) {
        // Samples sit at cell centres of a 7x7 grid over the part's box.
        int inside = 0;
        int samples = 7;
        for (int i = 0; i < samples; i++) {
            for (int j = 0; j < samples; j++) {
                // Example: ex = 7 places samples at offsets -3, -2, ..., 3 from cx.
                double x = cx - ex / 2 + ex * (i + 0.5) / samples;
                double y = cy - ey / 2 + ey * (j + 0.5) / samples;
                inside += insideOutline(x, y, outline) ? 1 : 0;
            }
        }
        return inside / (double) (samples * samples);
    }

    /**
     * Even-odd ray cast toward +x over the closed polygon of outline points.
     */
    private static boolean insideOutline(double x, double y, List<double[]> outline) {
        boolean inside = false;
        for (int i = 0, j = outline.size() - 1; i < outline.size(); j = i++) {
            double[] a = outline.get(i), b = outline.get(j);
            // Edges whose ends lie on the same side of y are skipped, which excludes horizontal
            // edges, so the division never has a zero denominator.
            if (((a[1] > y) != (b[1] > y)) && x < (b[0] - a[0]) * (y - a[1]) / (b[1] - a[1]) + a[0]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * An absent or non-array key counts as 0.
     */
    private static int countOf(JSONObject plan, String key) {
        return plan.optJSONArray(key) != null ? plan.getJSONArray(key).length() : 0;
    }

    private JSONObject parseJsonObject(String value) {
        if (value == null) {
            throw new WebApplicationException("The configured AI provider returned an empty plan.", Response.Status.BAD_GATEWAY);
        }
        // A leading ``` or ```json fence and a trailing fence are stripped, then the text from the
        // first { to the last } is kept, so prose around a single object is tolerated.
        String normalized = value.trim().replaceFirst("^```(?:json)?\\s*", "").replaceFirst("\\s*```$", "");
        int start = normalized.indexOf('{');
        int end = normalized.lastIndexOf('}');
        // No opening brace, or no closing brace after it, gives 502.
        if (start < 0 || end <= start) {
            throw new WebApplicationException("The configured AI provider did not return a JSON scene plan.", Response.Status.BAD_GATEWAY);
        }
        // Invalid JSON between the braces throws the parser's JSONException rather than a 502.
        return new JSONObject(normalized.substring(start, end + 1));
    }

    private Orthophoto fetchOrthophotoSafely(JSONObject request) {
        JSONArray points = request.optJSONArray("points");
        // Fewer than 3 points: no imagery, and no tile request is made.
        if (points == null || points.length() < 3) {
            return null;
        }
        // Outlines used to estimate the imagery shift: the modelled Goods of a site, the
        // reference outlines of an object, otherwise the footprint itself.
        List<JSONArray> references = new ArrayList<>();
        // Shift references: for a site, its Goods of 3 or more points; otherwise the
        // referenceOutlines with 3 or more points; when none qualify, the footprint itself.
        JSONArray outlinesInside = request.optJSONArray("referenceOutlines");
        if ("site".equals(request.optString("source"))) {
            JSONArray goods = request.optJSONArray("modeledGoods");
            for (int i = 0; goods != null && i < goods.length(); i++) {
                JSONArray goodPoints = goods.getJSONObject(i).optJSONArray("points");
                if (goodPoints != null && goodPoints.length() >= 3) {
                    references.add(goodPoints);
                }
            }
        } else if (outlinesInside != null && outlinesInside.length() > 0) {
            for (int i = 0; i < outlinesInside.length(); i++) {
                JSONArray outline = outlinesInside.optJSONArray(i);
                if (outline != null && outline.length() >= 3) {
                    references.add(outline);
                }
            }
        }
        if (references.isEmpty()) {
            references.add(points);
        }
        try {
            return fetchOrthophoto(points, references);
        } catch (Exception e) {
            // Any failure, including providers that return no tile, is logged and becomes null.
            LOG.warn("Unable to fetch the orthophoto of the 3D generation footprint, continuing without it: {}",
                    e.getMessage());
            return null;
        }
    }

    private Orthophoto fetchOrthophoto(JSONArray points, List<JSONArray> references) throws Exception {
        // Bounding box of the footprint in degrees; points must be objects with lat and lng.
        double west = Double.MAX_VALUE, east = -Double.MAX_VALUE;
        double south = Double.MAX_VALUE, north = -Double.MAX_VALUE;
        for (int i = 0; i < points.length(); i++) {
            JSONObject point = points.getJSONObject(i);
            west = Math.min(west, point.getDouble("lng"));
            east = Math.max(east, point.getDouble("lng"));
            south = Math.min(south, point.getDouble("lat"));
            north = Math.max(north, point.getDouble("lat"));
        }
        // Example: a box 3000 px wide at zoom 19 is 1500 px at zoom 18, which ends the loop.
        int zoom = ORTHOPHOTO_MAX_ZOOM;
        while (zoom > 10
                && (mercatorX(east, zoom) - mercatorX(west, zoom) > ORTHOPHOTO_MAX_PIXELS
                || mercatorY(south, zoom) - mercatorY(north, zoom) > ORTHOPHOTO_MAX_PIXELS)) {
            zoom--;
        }
        double metersPerDegreeLat = 110_540;
        double metersPerDegreeLng = 111_320 * Math.cos(Math.toRadians((north + south) / 2));
        // Metres per pixel from the longitude span; Math.max(1, ...) avoids dividing by zero for a
        // footprint with no width.
        double metersPerPixel = (east - west) * metersPerDegreeLng / Math.max(1, mercatorX(east, zoom) - mercatorX(west, zoom));
        // Pixels for 10 m, with a 0.05 m per pixel floor that caps the margin at 200 px. Example:
        // 0.25 m per pixel gives 40 px on each side.
        int margin = (int) Math.ceil(ORTHOPHOTO_MAX_SHIFT_METERS / Math.max(0.05, metersPerPixel));
        // Top-left corner of the footprint box in the global Web-Mercator pixel space of this
        // zoom.
        double originX = mercatorX(west, zoom);
        double originY = mercatorY(north, zoom);
        // Width and height are at least one pixel, so the image below can always be created.
        int width = Math.max(1, (int) Math.round(mercatorX(east, zoom) - originX));
        int height = Math.max(1, (int) Math.round(mercatorY(south, zoom) - originY));
        BufferedImage area = null;
        String provider = null;
        // Providers are tried in order; the first that yields at least one tile is used.
        for (String[] candidate : orthophotoProviders) {
            area = downloadTiles(candidate[1], zoom, originX - margin, originY - margin,
                    width + 2 * margin, height + 2 * margin);
            if (area != null) {
                provider = candidate[0];
                break;
            }
            LOG.info("No orthophoto from {} for this footprint, trying the next provider", candidate[0]);
        }
        if (area == null) {
            throw new IllegalStateException("no orthophoto tile could be downloaded");
        }
        // The shift is searched within the margin, over the area that includes it.
        int[] shift = estimateImageryShift(area, zoom, originX - margin, originY - margin,
                references, margin);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // Drawing at -(margin + shift) crops the footprint box out of the larger area, moved by
        // the estimated shift so the imagery lines up with the reference outlines.
        graphics.drawImage(area, -(margin + shift[0]), -(margin + shift[1]), null);
        graphics.dispose();
        LOG.info("Orthophoto {} {}x{} px (zoom {}) for a {} x {} m footprint, imagery shift {} x {} px ({} x {} m)",
                provider, width, height, zoom,
                Math.round((east - west) * metersPerDegreeLng),
                Math.round((north - south) * metersPerDegreeLat),
                shift[0], shift[1],
                Math.round(shift[0] * metersPerPixel * 10.0) / 10.0,
                Math.round(shift[1] * metersPerPixel * 10.0) / 10.0);
        // The record keeps the unshifted origin, so lat/lng map to the same pixels as before while
        // the imagery beneath has moved; the metre sizes come from the degree spans.
        return new Orthophoto(image, zoom, originX, originY,
                (east - west) * metersPerDegreeLng, (north - south) * metersPerDegreeLat, provider);
    }

    /** Assembles the tiles covering a pixel rectangle of the global Web-Mercator space. */
    private BufferedImage downloadTiles(String tileUrl, int zoom, double originX, double originY, int width, int height) throws Exception {
        // Canvas for the requested rectangle, in pixels relative to originX and originY.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // Pixels of tiles that fail to load keep this fill colour.
        graphics.setColor(new Color(107, 122, 90));
        graphics.fillRect(0, 0, width, height);
        // A new HTTP client per call, following redirects, with a 10 s connect timeout.
        HttpClient client = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
        int loadedTiles = 0;
        // Tiles are 256 px; the loops cover each tile touching the rectangle. Example: originX
        // 1000 and width 600 give columns 3 to 6.
        for (int tileX = (int) Math.floor(originX / 256); tileX <= (int) Math.floor((originX + width) / 256); tileX++) {
            for (int tileY = (int) Math.floor(originY / 256); tileY <= (int) Math.floor((originY + height) / 256); tileY++) {
                // The template receives zoom, then row (tileY), then column (tileX), matching the
                // order of its %d placeholders.
                HttpRequest tileRequest = HttpRequest.newBuilder(URI.create(String.format(tileUrl, zoom, tileY, tileX)))
                        .timeout(Duration.ofSeconds(15))
                        .header("User-Agent", "R-IO Suite 3D generator")
                        .GET()
                        .build();
                HttpResponse<byte[]> tileResponse = client.send(tileRequest, HttpResponse.BodyHandlers.ofByteArray());
                // Non-200 responses and bytes ImageIO cannot decode skip the tile; an exception
                // from send propagates to the caller.
                BufferedImage tile = tileResponse.statusCode() == 200
                        ? ImageIO.read(new ByteArrayInputStream(tileResponse.body())) : null;
                if (tile == null) {
                    LOG.warn("Orthophoto tile {}/{}/{} unavailable (HTTP {})", zoom, tileY, tileX, tileResponse.statusCode());
                    continue;
                }
                graphics.drawImage(tile, (int) Math.round(tileX * 256 - originX), (int) Math.round(tileY * 256 - originY), null);
                loadedTiles++;
            }
        }
        graphics.dispose();
        // Null only when no tile at all was loaded, which moves fetchOrthophoto to the next
        // provider.
        return loadedTiles == 0 ? null : image;
    }

    /**
     * Estimates how far the imagery is shifted from the reference outlines, as the offset that
     * best separates the colours inside the outlines from those of a band around them.
     */
    private int[] estimateImageryShift(BufferedImage area, int zoom, double originX, double originY,
                                       List<JSONArray> references, int maxShift) {
        // Reference outlines converted into pixels of the area, relative to its margin-extended
        // origin.
        List<Path2D.Double> outlines = new ArrayList<>();
        for (JSONArray reference : references) {
            Path2D.Double outline = new Path2D.Double();
            for (int i = 0; i < reference.length(); i++) {
                JSONObject point = reference.getJSONObject(i);
                double x = mercatorX(point.getDouble("lng"), zoom) - originX;
                double y = mercatorY(point.getDouble("lat"), zoom) - originY;
                if (i == 0) {
                    outline.moveTo(x, y);
                } else {
                    outline.lineTo(x, y);
                }
            }
            outline.closePath();
            outlines.add(outline);
        }
        // No shift is excluded here; bestOutlineShift keeps zero unless the best score beats it by
        // more than 30%.
        return bestOutlineShift(area, outlines, maxShift, (dx, dy) -> true);
    }

    /**
     * Refits the AI buildings and pools onto the orthophoto: a footprint duplicating a Good
     * declared on the site is dropped; the others are scaled and shifted (at most 15 m) to
     * where their inside best stands out from its surroundings, and dropped if they still lie
     * on a Good afterwards.
     */
    private void snapFootprintsOnOrthophoto(JSONObject plan, Orthophoto orthophoto, JSONArray modeledGoods) {
        BufferedImage image = orthophoto.image();
        // Pixels for 15 m: a 600 px image covering 60 m gives 150 px.
        int maxShift = (int) Math.ceil(FOOTPRINT_MAX_SHIFT_METERS * image.getWidth()
                / Math.max(1.0, orthophoto.widthMeters()));
        // Goods declared on the site, as volumes and surfaces.
        List<Path2D.Double> goods = new ArrayList<>();
        List<Path2D.Double> surfaces = new ArrayList<>();
        // Goods with 3 or more points, split by their surface flag as in analyzeSiteLayout.
        for (int i = 0; modeledGoods != null && i < modeledGoods.length(); i++) {
            JSONArray points = modeledGoods.getJSONObject(i).optJSONArray("points");
            if (points != null && points.length() >= 3) {
                (modeledGoods.getJSONObject(i).optBoolean("surface") ? surfaces : goods)
                        .add(orthophoto.toPixelPath(points));
            }
        }
        for (String key : new String[]{"buildings", "pools"}) {
            JSONArray items = plan.optJSONArray(key);
            // Backwards so dropFootprint can remove entries safely.
            for (int i = items != null ? items.length() - 1 : -1; i >= 0; i--) {
                JSONArray footprint = items.optJSONObject(i) != null
                        ? items.getJSONObject(i).optJSONArray("footprint") : null;
                if (footprint == null || footprint.length() < 3) {
                    continue;
                }
                Path2D.Double outline = new Path2D.Double();
                for (int k = 0; k < footprint.length(); k++) {
                    JSONArray point = footprint.optJSONArray(k);
                    if (point == null || point.length() < 2) {
                        continue;
                    }
                    double x = point.optDouble(0) * image.getWidth();
                    double y = point.optDouble(1) * image.getHeight();
                    if (outline.getCurrentPoint() == null) {
                        outline.moveTo(x, y);
                    } else {
                        outline.lineTo(x, y);
                    }
                }
                // A footprint without a valid point is left untouched.
                if (outline.getCurrentPoint() == null) {
                    continue;
                }
                outline.closePath();
                // Duplicates of a Good are dropped before any fitting.
                if (duplicatesAGood(outline, goods, true)
                        || duplicatesAGood(outline, surfaces, false)) {
                    dropFootprint(plan, key, items, i, "duplicates an asset declared on the site");
                    continue;
                }
                // Each candidate scale gets its best shift; the raw outline is kept unless a fit
                // is clearly better than it.
                Rectangle2D box = outline.getBounds2D();
                // Each scale is applied about the centre of the bounding box; shifts that would
                // put 15% or more of the scaled outline on a volume Good are excluded from its
                // search.
                double scale = 1.0;
                double bestScore = 0;
                double rawScore = 0;
                int[] shift = {0, 0};
                for (double candidate : FOOTPRINT_SCALES) {
                    Path2D.Double scaled = new Path2D.Double(outline,
                            scaleAround(box.getCenterX(), box.getCenterY(), candidate));
                    double[] fit = searchOutlineShift(image, List.of(scaled), maxShift,
                            (dx, dy) -> overlapWithGoods(scaled, goods, dx, dy) < FOOTPRINT_MAX_GOOD_OVERLAP);
                    // rawScore is the zero-shift score of the unscaled outline, the baseline a fit
                    // must beat.
                    if (candidate == 1.0) {
                        rawScore = fit[3];
                    }
                    if (fit[2] > bestScore) {
                        bestScore = fit[2];
                        scale = candidate;
                        shift = new int[]{(int) fit[0], (int) fit[1]};
                    }
                }
                // Example: rawScore 100 with bestScore 125 keeps the raw outline; 131 accepts the
                // fit.
                if (bestScore <= rawScore * 1.30) {
                    scale = 1.0;
                    shift = new int[]{0, 0};
                }
                // The placed outline must not lie on a Good.
                Path2D.Double placed = new Path2D.Double(outline, scaleAround(box.getCenterX(), box.getCenterY(), scale));
                // Checked again after the choice, since a kept raw outline was not filtered by the
                // search predicate.
                if (overlapWithGoods(placed, goods, shift[0], shift[1])
                        >= FOOTPRINT_MAX_GOOD_OVERLAP) {
                    dropFootprint(plan, key, items, i, "still overlaps a Good after snapping");
                    continue;
                }
                // Only a changed fit rewrites the JSON: the same scale about the centre and the
                // same shift, in normalized units, are applied to the footprint and its openings
                // so they stay aligned.
                if (shift[0] != 0 || shift[1] != 0 || scale != 1.0) {
                    // Example: centre pixel (300, 200) on a 600 x 400 image gives (0.5, 0.5); a 12
                    // px shift on 600 px is 0.02.
                    double cu = box.getCenterX() / image.getWidth();
                    double cv = box.getCenterY() / image.getHeight();
                    double du = shift[0] / (double) image.getWidth();
                    double dv = shift[1] / (double) image.getHeight();
                    transformNormalized(footprint, cu, cv, scale, du, dv);
                    JSONArray openings = items.getJSONObject(i).optJSONArray("openings");
                    for (int k = 0; openings != null && k < openings.length(); k++) {
                        if (openings.optJSONArray(k) != null) {
                            transformNormalized(openings.getJSONArray(k), cu, cv, scale, du, dv);
                        }
                    }
                    LOG.info("AI {} #{} snapped onto the orthophoto: scale {}, offset {} x {} px",
                            key, i, scale, shift[0], shift[1]);
                }
            }
        }
    }

    /**
     * translate(c) * scale * translate(-c) scales about (cx, cy): (cx + 10, cy) at scale 0.9 goes
     * to (cx + 9, cy).
     */
    private static AffineTransform scaleAround(double cx, double cy, double scale) {
        AffineTransform transform = AffineTransform.getTranslateInstance(cx, cy);
        transform.scale(scale, scale);
        transform.translate(-cx, -cy);
        return transform;
    }

    /**
     * The same transform in normalized units, p -> c + (p - c) * scale + shift, replacing each
     * valid point in place.
     */
    private static void transformNormalized(JSONArray polygon, double cu, double cv, double scale, double du, double dv) {
        for (int k = 0; k < polygon.length(); k++) {
            JSONArray point = polygon.optJSONArray(k);
            if (point == null || point.length() < 2) {
                continue;
            }
            polygon.put(k, new JSONArray()
                    .put(cu + (point.optDouble(0) - cu) * scale + du)
                    .put(cv + (point.optDouble(1) - cv) * scale + dv));
        }
    }

    /** Moves a footprint from the plan to `droppedFootprints`, with its kind and the reason. */
    private static void dropFootprint(JSONObject plan, String key, JSONArray items, int index, String reason) {
        // The removed item is tagged with its kind and the reason and appended to
        // droppedFootprints; callers iterate backwards so index stays valid.
        LOG.info("AI {} #{} dropped: it {}", key, index, reason);
        JSONObject dropped = items.getJSONObject(index);
        dropped.put("kind", key).put("reason", reason);
        // append creates droppedFootprints on first use.
        plan.append("droppedFootprints", dropped);
        items.remove(index);
    }

    /** Whether the outline duplicates one of the goods, measured on a coarse grid: an IoU of
     *  at least 0.3, or more than half of the good covered with at least 30% of the outline
     *  on it; with volumes, also when at least half of the outline lies on the good. */
    private static boolean duplicatesAGood(Path2D.Double outline, List<Path2D.Double> goods, boolean volumes) {
        for (Path2D.Double good : goods) {
            Rectangle2D box = outline.getBounds2D().createUnion(good.getBounds2D());
            // The step gives about 60 samples along the longer side of the union box, and is never
            // under one pixel.
            double step = Math.max(1.0, Math.max(box.getWidth(), box.getHeight()) / 60.0);
            int inOutline = 0, inGood = 0, inBoth = 0;
            for (double y = box.getMinY() + step / 2; y < box.getMaxY(); y += step) {
                for (double x = box.getMinX() + step / 2; x < box.getMaxX(); x += step) {
                    boolean a = outline.contains(x, y);
                    boolean b = good.contains(x, y);
                    if (a) { inOutline++; }
                    if (b) { inGood++; }
                    if (a && b) { inBoth++; }
                }
            }
            int union = inOutline + inGood - inBoth;
            // With volumes, half of the outline lying on the Good is enough.
            if (volumes && inOutline > 0 && inBoth / (double) inOutline >= 0.5) {
                return true;
            }
            // Example: outline 100 samples, Good 60, shared 35: IoU 35 / 125 = 0.28 fails, but 35
            // / 60 = 0.58 > 0.5 and 35 / 100 = 0.35 >= 0.3, so it is a duplicate.
            if (union > 0 && (inBoth / (double) union >= 0.3
                    || inGood > 0 && inBoth / (double) inGood > 0.5
                    && inBoth / (double) Math.max(1, inOutline) >= 0.3)) {
                return true;
            }
        }
        return false;
    }

    /** Fraction of the outline's interior falling on any Good (coarse grid, translated by
     *  (dx, dy) pixels). */
    private static double overlapWithGoods(Path2D.Double outline, List<Path2D.Double> goods, int dx, int dy) {
        if (goods.isEmpty()) {
            return 0;
        }
        Rectangle2D box = outline.getBounds2D();
        // About 20 samples along the longer side of the outline box, at least one pixel apart.
        double step = Math.max(1.0, Math.max(box.getWidth(), box.getHeight()) / 20.0);
        int inside = 0;
        int covered = 0;
        for (double y = box.getMinY() + step / 2; y < box.getMaxY(); y += step) {
            for (double x = box.getMinX() + step / 2; x < box.getMaxX(); x += step) {
                if (!outline.contains(x, y)) {
                    continue;
                }
                inside++;
                // The sample is moved by the candidate shift before the Good test, so the outline
                // itself need not be translated.
                double px = x + dx, py = y + dy;
                if (goods.stream().anyMatch(good -> good.contains(px, py))) {
                    covered++;
                }
            }
        }
        // An outline with no sample inside counts as not overlapping.
        return inside == 0 ? 0 : (double) covered / inside;
    }

    /**
     * Returns the best shift only when it clearly beats staying in place, otherwise {0, 0}.
     */
    private int[] bestOutlineShift(BufferedImage area, List<Path2D.Double> outlines, int maxShift,
                                   BiPredicate<Integer, Integer> allowed) {
        double[] result = searchOutlineShift(area, outlines, maxShift, allowed);
        // Example: zero-shift score 100 needs a best score above 130 to move.
        return result[2] > result[3] * 1.30 ? new int[]{(int) result[0], (int) result[1]} : new int[]{0, 0};
    }

    /**
     * Rates the candidate shifts by the colour separation of the outlines from their
     * surrounding band (see {@link #shiftScore}), first every 2 px over the whole range, then
     * every pixel around the best one, and returns {bestDx, bestDy, bestScore, zeroShiftScore}.
     */
    private double[] searchOutlineShift(BufferedImage area, List<Path2D.Double> outlines, int maxShift,
                                        BiPredicate<Integer, Integer> allowed) {
        // Each outline gives an inside mask (its fill without the edge) and a band mask (a
        // thick edge outside the fill).
        List<int[]> insides = new ArrayList<>();
        List<int[]> bands = new ArrayList<>();
        for (Path2D.Double outline : outlines) {
            // Inside mask: the filled outline with a 5 px stroke cleared over its edge, so pixels
            // right at the boundary do not count.
            BufferedImage inside = new BufferedImage(area.getWidth(), area.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            Graphics2D g = inside.createGraphics();
            g.setColor(Color.WHITE);
            g.fill(outline);
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(5f));
            g.draw(outline);
            g.dispose();
            // Band mask: a 13 px stroke with the fill cleared, leaving about 6.5 px outside the
            // outline.
            BufferedImage band = new BufferedImage(area.getWidth(), area.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            g = band.createGraphics();
            g.setColor(Color.WHITE);
            g.setStroke(new BasicStroke(13f));
            g.draw(outline);
            g.setColor(Color.BLACK);
            g.fill(outline);
            g.dispose();
            int[] insidePixels = maskPixels(inside);
            int[] bandPixels = maskPixels(band);
            // Outlines with fewer than 20 inside or band pixels are too small to rate and are
            // ignored.
            if (insidePixels.length >= 20 && bandPixels.length >= 20) {
                insides.add(insidePixels);
                bands.add(bandPixels);
            }
        }
        // No usable outline gives zero scores, so callers keep the zero shift.
        if (insides.isEmpty()) {
            return new double[]{0, 0, 0, 0};
        }
        int width = area.getWidth();
        // Pixels are read once into an array; shiftScore then indexes it directly for every
        // candidate.
        int[] rgb = area.getRGB(0, 0, width, area.getHeight(), null, 0, width);
        double zeroScore = shiftScore(rgb, width, insides, bands, 0, 0);
        double bestScore = zeroScore;
        int bestX = 0, bestY = 0;
        // Coarse to fine: step 2 over the full range around 0, then step 1 within 2 px of the
        // coarse best. With maxShift 40 that is 41 x 41 coarse candidates, then 5 x 5 fine ones.
        for (int[] step : new int[][]{{2, maxShift}, {1, 2}}) {
            int centerX = bestX;
            int centerY = bestY;
            int range = step[1];
            for (int dx = centerX - range; dx <= centerX + range; dx += step[0]) {
                for (int dy = centerY - range; dy <= centerY + range; dy += step[0]) {
                    if (Math.abs(dx) > maxShift || Math.abs(dy) > maxShift || !allowed.test(dx, dy)) {
                        continue;
                    }
                    double score = shiftScore(rgb, width, insides, bands, dx, dy);
                    // Only a strictly higher score wins, so earlier candidates and the zero shift
                    // win ties.
                    if (score > bestScore) {
                        bestScore = score;
                        bestX = dx;
                        bestY = dy;
                    }
                }
            }
        }
        return new double[]{bestX, bestY, bestScore, zeroScore};
    }

    /** Set pixels of a mask, packed as x | y << 16 and stride-sampled to about 4000. */
    private static int[] maskPixels(BufferedImage mask) {
        List<Integer> result = new ArrayList<>();
        for (int y = 0; y < mask.getHeight(); y++) {
            for (int x = 0; x < mask.getWidth(); x++) {
                // Packed with x in the low 16 bits and y above them.
                if (mask.getRaster().getSample(x, y, 0) > 127) {
                    result.add(x | (y << 16));
                }
            }
        }
        // Example: 10,000 set pixels give stride 2 and 5,000 samples; 3,000 give stride 1 and keep
        // all.
        int stride = Math.max(1, result.size() / 4000);
        int[] pixels = new int[(result.size() + stride - 1) / stride];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = result.get(i * stride);
        }
        return pixels;
    }

    /** Colour separation between the fills and their bands for a candidate shift. */
    private static double shiftScore(int[] rgb, int width, List<int[]> insides, List<int[]> bands, int dx, int dy) {
        double score = 0;
        for (int i = 0; i < insides.size(); i++) {
            double[] inside = meanColor(rgb, width, insides.get(i), dx, dy);
            double[] band = meanColor(rgb, width, bands.get(i), dx, dy);
            // An outline that mostly leaves the image zeroes the score of the whole shift.
            if (inside == null || band == null) {
                return 0;
            }
            // Sum over the outlines of the RGB distance between the inside mean and the band mean.
            score += Math.abs(inside[0] - band[0]) + Math.abs(inside[1] - band[1]) + Math.abs(inside[2] - band[2]);
        }
        return score;
    }

    /**
     * Mean RGB of the packed pixels once moved by (dx, dy), or null when too few stay in the
     * image.
     */
    private static double[] meanColor(int[] rgb, int width, int[] pixels, int dx, int dy) {
        int height = rgb.length / width;
        long r = 0, g = 0, b = 0;
        int count = 0;
        for (int pixel : pixels) {
            int x = (pixel & 0xFFFF) + dx;
            // The unsigned shift restores y from the packed value.
            int y = (pixel >>> 16) + dy;
            if (x < 0 || y < 0 || x >= width || y >= height) {
                continue;
            }
            int color = rgb[y * width + x];
            r += (color >> 16) & 0xFF;
            g += (color >> 8) & 0xFF;
            b += color & 0xFF;
            count++;
        }
        // At least half of the samples, and no fewer than 20, must remain in the image.
        if (count < Math.max(20, pixels.length / 2)) {
            return null;
        }
        return new double[]{r / (double) count, g / (double) count, b / (double) count};
    }

    /** Fractional pixel position in the global Web-Mercator pixel space. */
    private static double mercatorX(double lng, int zoom) {
        // Web-Mercator: at zoom z the world is 256 * 2^z pixels wide, so longitude 0 at zoom 1 is
        // pixel 256.
        return (lng + 180) / 360 * 256 * Math.pow(2, zoom);
    }

    private static double mercatorY(double lat, int zoom) {
        double latRad = Math.toRadians(lat);
        // y grows southward, with latitude 0 at the vertical middle of the world.
        return (1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * 256 * Math.pow(2, zoom);
    }

    /** North-up satellite view of the footprint, placed in the Web-Mercator pixel space. */
    private record Orthophoto(BufferedImage image, int zoom, double originX, double originY,
                              double widthMeters, double heightMeters, String provider) {

        /**
         * Pixel of a lat/lng inside this image, relative to its top-left corner.
         */
        Point2D toPixel(double lat, double lng) {
            return new Point2D.Double(mercatorX(lng, zoom) - originX, mercatorY(lat, zoom) - originY);
        }

        /**
         * Each point must be an object with lat and lng. A single point gives a closed path whose
         * current point is that point, which pedestrianPaths and filterVegetation rely on.
         */
        Path2D.Double toPixelPath(JSONArray points) {
            Path2D.Double path = new Path2D.Double();
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                double x = mercatorX(point.getDouble("lng"), zoom) - originX;
                double y = mercatorY(point.getDouble("lat"), zoom) - originY;
                if (i == 0) {
                    path.moveTo(x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            path.closePath();
            return path;
        }

        String toBase64JpegWithOutline(JSONArray points, JSONArray modeledGoods, JSONArray knownBuildings) throws Exception {
            // Upscale (bilinear) and overlay a grid so that the vision model can read positions.
            double scale = Math.max(1, Math.min(2, 1600.0 / Math.max(image.getWidth(), image.getHeight())));
            // The scale lies between 1 and 2, bringing the longer side toward 1600 px: a 600 px
            // image doubles, a 1000 px one grows to 1600, a 2000 px one stays.
            int width = (int) Math.round(image.getWidth() * scale);
            int height = (int) Math.round(image.getHeight() * scale);
            BufferedImage copy = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = copy.createGraphics();
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            graphics.drawImage(image, 0, 0, width, height, null);
            // The site boundary is drawn in red only with 3 or more points, scaled like the image.
            if (points != null && points.length() >= 3) {
                Path2D.Double outline = toPixelPath(points);
                outline.transform(AffineTransform.getScaleInstance(scale, scale));
                graphics.setColor(Color.RED);
                // The stroke grows with the image, at least 2 px: 1400 px wide gives 4 px.
                graphics.setStroke(new BasicStroke(Math.max(2f, width / 350f)));
                graphics.draw(outline);
            }
            // Goods already modelled on the site, drawn in cyan.
            float stroke = Math.max(2f, width / 400f);
            // Goods without points are skipped; the others are drawn in cyan by kind.
            for (int i = 0; modeledGoods != null && i < modeledGoods.length(); i++) {
                JSONObject good = modeledGoods.optJSONObject(i);
                JSONArray goodPoints = good != null ? good.optJSONArray("points") : null;
                if (goodPoints == null || goodPoints.length() == 0) {
                    continue;
                }
                // Point-localized Goods carry a single location: displayed as a small dot.
                JSONArray polygon = goodPoints.length() >= 3 ? goodPoints
                        : new JSONArray().put(goodPoints.get(0)).put(goodPoints.get(0)).put(goodPoints.get(0));
                Path2D.Double path = toPixelPath(polygon);
                path.transform(AffineTransform.getScaleInstance(scale, scale));
                // One- or two-point Goods become a dot centred on the first point.
                if (goodPoints.length() < 3) {
                    Point2D point = path.getCurrentPoint();
                    // The dot radius is width / 160, at least 4 px: 1600 px wide gives 10 px.
                    double radius = Math.max(4, width / 160.0);
                    graphics.setColor(new Color(0, 229, 255, 220));
                    graphics.fill(new Ellipse2D.Double(
                            point.getX() - radius, point.getY() - radius, 2 * radius, 2 * radius));
                } else if (good.optBoolean("surface")) {
                    // Surfaces: outline only, dashed.
                    graphics.setColor(new Color(0, 229, 255, 230));
                    // Dashes and gaps are 4 and 3 stroke widths long.
                    graphics.setStroke(new BasicStroke(stroke, BasicStroke.CAP_BUTT,
                            BasicStroke.JOIN_MITER, 10f, new float[]{stroke * 4, stroke * 3}, 0f));
                    graphics.draw(path);
                } else {
                    // Volume Goods get a translucent fill under an opaque outline.
                    graphics.setColor(new Color(0, 229, 255, 95));
                    graphics.fill(path);
                    graphics.setColor(new Color(0, 229, 255, 230));
                    graphics.setStroke(new BasicStroke(stroke));
                    graphics.draw(path);
                }
            }
            // Buildings already known from the map, filled in orange.
            for (int i = 0; knownBuildings != null && i < knownBuildings.length(); i++) {
                JSONArray footprint = knownBuildings.optJSONArray(i);
                if (footprint == null || footprint.length() < 3) {
                    continue;
                }
                // Known buildings are already normalized, so they are mapped with the upscaled
                // size directly, without going through lat/lng.
                Path2D.Double path = normalizedPath(footprint, width, height);
                graphics.setColor(new Color(255, 152, 0, 110));
                graphics.fill(path);
                graphics.setColor(new Color(255, 152, 0, 230));
                graphics.setStroke(new BasicStroke(stroke));
                graphics.draw(path);
            }
            // Grid every 0.1, with its labels along the top and left edges.
            graphics.setStroke(new BasicStroke(1f));
            // The label font grows with the image, at least 11 pt: 1400 px wide gives 20 pt.
            graphics.setFont(graphics.getFont().deriveFont(Font.BOLD, Math.max(11f, width / 70f)));
            // Grid lines at 0.1 to 0.9 only; the edges get no line.
            for (int k = 1; k < 10; k++) {
                int x = (int) Math.round(width * k / 10.0);
                int y = (int) Math.round(height * k / 10.0);
                graphics.setColor(new Color(255, 255, 255, 90));
                graphics.drawLine(x, 0, x, height);
                graphics.drawLine(0, y, width, y);
                // Locale.ROOT keeps the decimal separator a dot whatever the server locale.
                String label = String.format(Locale.ROOT, "%.1f", k / 10.0);
                graphics.setColor(new Color(0, 0, 0, 170));
                // Dark boxes behind the labels keep the yellow text readable on any imagery.
                graphics.fillRect(x - 14, 0, 30, 18);
                graphics.fillRect(0, y - 9, 30, 18);
                graphics.setColor(Color.YELLOW);
                graphics.drawString(label, x - 11, 14);
                graphics.drawString(label, 3, y + 5);
            }
            graphics.dispose();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Only the Base64 of the JPEG is returned, with no data URL prefix.
            ImageIO.write(copy, "jpg", output);
            return Base64.getEncoder().encodeToString(output.toByteArray());
        }
    }

    private String findBlenderExecutable() {
        String blenderHome = System.getenv("BLENDER_HOME");
        if (blenderHome == null || blenderHome.isBlank()) {
            return null;
        }
        // Quotes are stripped and whitespace trimmed; BLENDER_HOME itself is tried first, so it
        // may name the executable directly.
        File home = new File(blenderHome.replace("\"", "").trim());
        List<File> candidates = new ArrayList<>();
        candidates.add(home);
        candidates.add(new File(home, "blender.exe"));
        candidates.add(new File(home, "blender"));
        // The first candidate that is an executable file wins; on Windows blender.exe comes before
        // blender.
        return candidates.stream().filter(File::isFile).filter(File::canExecute)
                .map(File::getAbsolutePath).findFirst().orElse(null);
    }

    private void copyScript(java.nio.file.Path target) throws Exception {
        // Loaded through the class loader from the classpath and copied over the empty temporary
        // file.
        try (InputStream input = Site3DModelResource.class.getClassLoader().getResourceAsStream(BLENDER_SCRIPT)) {
            if (input == null) {
                throw new IllegalStateException("Missing Blender script: " + BLENDER_SCRIPT);
            }
            Files.copy(input, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
