/*
 * Watches CEP events for sensor positions and hands the newest fix of each sensor to one daemon
 * worker thread. The worker finds the person or community carrying the sensor with Cypher queries,
 * records the fix in TrajectoryRegistry and reloads the territories at most every 30 s. It then
 * keeps the danger zones inside the perimeter and computes the approaches within the horizon. Each
 * result is stored per knowledge space and carrier, served by extrapolations(), and pushed on the
 * space's WebSocket topic. State is shared through concurrent maps keyed
 * "collaboration/knowledgeSpace" or "collaboration/knowledgeSpace/sensor". The single instance
 * comes from getInstance, and stop() detaches the event observer.
 */
package fr.belmerix.gind.rio.dw.resources.extrapolation;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.event.cep.manager.CepRulesManagerNotifier;
import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.extrapolation.TrajectoryExtrapolator;
import fr.belmerix.gind.extrapolation.TrajectoryRegistry;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import javax.xml.namespace.QName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Forecasts, for each tracked carrier, where it is heading and how far away it is from each danger area of its
 * knowledge space, and pushes the extrapolation in real time on a WebSocket topic.
 *
 * The danger areas are the elements the carrier is susceptible to, and the active elements generating them; their
 * area is drawn from their geolocation (circle, polygon or point). Only the areas inside the perimeter of the
 * knowledge space territories are kept.
 */
public class TrajectoryExtrapolationService {

    private static final Logger LOG = LoggerFactory.getLogger(TrajectoryExtrapolationService.class.getName());

    /**
     * Appended directly, with no separator, to the sensors topic of the knowledge space.
     */
    public static final String TOPIC_SUFFIX = "trajectory-extrapolation";
    /**
     * Key that wraps each pushed extrapolation inside the "event" object.
     */
    public static final String EVENT = "trajectoryExtrapolation";
    /** Horizon of the extrapolation. */
    public static final double HORIZON = 600.0;
    /**
     * The territories are re-queried at most once every 30000 ms, that is 30 s, per knowledge
     * space.
     */
    private static final long TERRITORIES_MILLIS = 30000L;

    /**
     * Namespace used inside backquoted relation and label names in the Cypher queries, written as
     * {namespace}Name.
     */
    private static final String COLLAB_NS = "http://fr.belmerix.gind/collaborative-model";
    /**
     * Context keys read before the collaborationName and knowledgeSpaceName elements of the event
     * itself.
     */
    private static final QName CONTEXT_COLLABORATION = new QName("http://www.gind.belmerix.fr", "collaborationName");
    private static final QName CONTEXT_KNOWLEDGE_SPACE = new QName("http://www.gind.belmerix.fr", "knowledgeSpaceName");

    private final CoreGov coreClient;
    private final WebsocketCommand websocket;
    /**
     * Outer key is space(collaboration, knowledgeSpace); inner key is the cleaned carrier id. Each
     * value is the carrier's latest extrapolation JSON.
     */
    private final Map<String, Map<String, JSONObject>> extrapolations = new ConcurrentHashMap<>();
    /**
     * Maps a sensor key to its carrier node id, with "" recording that no carrier was found.
     * Neither reset nor setEnabled removes entries.
     */
    private final Map<String, String> carriers = new ConcurrentHashMap<>();
    /** The clock of the last sample of each knowledge space: a sample going back wipes the trajectories. */
    private final Map<String, LocalDateTime> latestDates = new ConcurrentHashMap<>();
    /** When each knowledge space read its territories for the last time. */
    private final Map<String, Long> territoriesReadAt = new ConcurrentHashMap<>();
    /** Sensors with an extrapolation queued: only the latest fix of each sensor is extrapolated. */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    /**
     * Sensor key to {fix, sensorId, collaborationName, knowledgeSpaceName}. Each new fix
     * overwrites it, so a queued task reads the newest one.
     */
    private final Map<String, Object[]> latest = new ConcurrentHashMap<>();
    /**
     * A single thread runs the extrapolations one at a time in arrival order. It is a daemon
     * thread, so it does not keep the JVM running.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "trajectory-extrapolation");
        t.setDaemon(true);
        return t;
    });

    private static TrajectoryExtrapolationService INSTANCE = null;

    /**
     * Returns null until getInstance has been called once.
     */
    public static synchronized TrajectoryExtrapolationService get() {
        return INSTANCE;
    }

    public static synchronized TrajectoryExtrapolationService getInstance(CoreGov coreClient, WebsocketCommand websocket) {
        if (INSTANCE == null) {
            INSTANCE = new TrajectoryExtrapolationService(coreClient, websocket);
        }
        return INSTANCE;
    }

    /**
     * Kept in a field so that stop() removes the exact object that the constructor registered.
     */
    private final BiConsumer<Document, Map<QName, String>> positionObserver = this::onCepEvent;

    private TrajectoryExtrapolationService(CoreGov coreClient, WebsocketCommand websocket) {
        this.coreClient = coreClient;
        this.websocket = websocket;
        // Registration happens in the constructor, so events flow as soon as the instance exists.
        CepRulesManagerNotifier.addEventObserver(positionObserver);
    }

    public void stop() {
        CepRulesManagerNotifier.removeEventObserver(positionObserver);
    }

    /** The latest extrapolation of each tracked carrier of a knowledge space. */
    public JSONArray extrapolations(String collaborationName, String knowledgeSpaceName) {
        JSONArray res = new JSONArray();
        // An unknown space gives an empty array. The order follows ConcurrentHashMap iteration,
        // which is not insertion order.
        extrapolations.getOrDefault(space(collaborationName, knowledgeSpaceName), Map.of()).values().forEach(res::put);
        return res;
    }

    /** Restarts the trajectories of a knowledge space: the position history, the current extrapolations and the territories reading. */
    public void reset(String collaborationName, String knowledgeSpaceName) {
        // Clears the registry's position history for the space. The cached carriers and the latest
        // clock are kept.
        TrajectoryRegistry.reset(TrajectoryRegistry.space(collaborationName, knowledgeSpaceName));
        extrapolations.remove(space(collaborationName, knowledgeSpaceName));
        territoriesReadAt.remove(TrajectoryRegistry.space(collaborationName, knowledgeSpaceName));
    }

    public boolean isEnabled(String collaborationName, String knowledgeSpaceName) {
        return TrajectoryRegistry.isEnabled(TrajectoryRegistry.space(collaborationName, knowledgeSpaceName));
    }

    /** Switches the extrapolation of a knowledge space; disabling it drops its current extrapolations. */
    public void setEnabled(String collaborationName, String knowledgeSpaceName, boolean enabled) {
        TrajectoryRegistry.setEnabled(TrajectoryRegistry.space(collaborationName, knowledgeSpaceName), enabled);
        if (!enabled) {
            extrapolations.remove(space(collaborationName, knowledgeSpaceName));
        }
    }

    public static String topic(String collaborationName, String knowledgeSpaceName) {
        // For example, a sensors topic T gives T + "trajectory-extrapolation".
        return TopicManager.getTopic(GJaxbTopicDefinition.SENSORS, collaborationName, knowledgeSpaceName) + TOPIC_SUFFIX;
    }

    /**
     * Runs on the notifier's thread. It only parses, validates and queues; the heavy work runs on
     * the executor.
     */
    private void onCepEvent(Document event, Map<QName, String> context) {
        Element root = event.getDocumentElement();
        if (!"sensorEvent".equals(root.getLocalName())) {
            return;
        }
        String sensorId = text(root, "sensorId");
        String date = text(root, "date");
        // getElementsByTagNameNS searches all descendants in any namespace, so the first position
        // element anywhere under the root is used.
        Element position = first(root, "position");
        String latitude = position != null ? text(position, "latitude") : null;
        String longitude = position != null ? text(position, "longitude") : null;
        // Context values take precedence; the element text is only the fallback when the context
        // lacks the key.
        String collaborationName = context.getOrDefault(CONTEXT_COLLABORATION, text(root, "collaborationName"));
        String knowledgeSpaceName = context.getOrDefault(CONTEXT_KNOWLEDGE_SPACE, text(root, "knowledgeSpaceName"));
        // If any of the six values is missing, the event is dropped.
        if (sensorId == null || date == null || latitude == null || longitude == null || collaborationName == null || knowledgeSpaceName == null) {
            return;
        }
        if (!TrajectoryRegistry.isEnabled(TrajectoryRegistry.space(collaborationName, knowledgeSpaceName))) {
            return;
        }
        // A failed parse here only skips the clock check; the same date is parsed again below and
        // drops the event.
        try {
            // Keeps the first 19 characters, the length of yyyy-MM-ddTHH:mm:ss, which drops
            // fractional seconds and offsets.
            LocalDateTime eventDate = LocalDateTime.parse(date.length() > 19 ? date.substring(0, 19) : date);
            String spaceKey = TrajectoryRegistry.space(collaborationName, knowledgeSpaceName);
            LocalDateTime latestDate = latestDates.get(spaceKey);
            // Resets only when the sample is more than one second behind. With the latest at
            // 10:00:05, a sample at 10:00:04 is not before 10:00:04, so nothing happens. A sample
            // at 10:00:03 wipes the trajectories and extrapolations.
            if (latestDate != null && eventDate.isBefore(latestDate.minusSeconds(1))) {
                TrajectoryRegistry.reset(spaceKey);
                extrapolations.remove(space(collaborationName, knowledgeSpaceName));
                LOG.info("[EXTRAPOLATION] the clock of {} went back to {}: the trajectories start again", spaceKey, eventDate);
            }
            // Stored even after a jump back, so the new clock becomes the reference for the next
            // samples.
            latestDates.put(spaceKey, eventDate);
        } catch (RuntimeException ignore) {
        }
        TrajectoryExtrapolator.Fix fix;
        try {
            // A bad date or a non-numeric coordinate silently drops the event here.
            fix = new TrajectoryExtrapolator.Fix(LocalDateTime.parse(date.length() > 19 ? date.substring(0, 19) : date),
                    Double.parseDouble(latitude), Double.parseDouble(longitude));
        } catch (RuntimeException e) {
            return;
        }
        // A zero latitude or longitude is treated as no position, including real points on the
        // equator or prime meridian.
        if (fix.latitude() == 0 || fix.longitude() == 0) {
            return;
        }
        String sensorKey = key(collaborationName, knowledgeSpaceName, sensorId);
        // Written before the pending check, so an already queued task picks up this newer fix.
        latest.put(sensorKey, new Object[]{fix, sensorId, collaborationName, knowledgeSpaceName});
        // add is true only when no task is queued for the sensor. Otherwise the queued task reads
        // this fix from latest, coalescing bursts into one extrapolation.
        if (pending.add(sensorKey)) {
            executor.submit(() -> {
                // Removed before latest is read, so a fix arriving during the extrapolation queues
                // a new task instead of being missed.
                pending.remove(sensorKey);
                Object[] last = latest.get(sensorKey);
                try {
                    // Any failure is logged and the worker thread continues with the next task.
                    extrapolate((TrajectoryExtrapolator.Fix) last[0], (String) last[1], (String) last[2], (String) last[3]);
                } catch (Exception e) {
                    LOG.warn("Trajectory extrapolation of sensor " + sensorId + " failed: " + e.getMessage(), e);
                }
            });
        }
    }

    /**
     * Pipeline for one fix: find the carrier, record the fix, refresh territories, filter zones,
     * compute approaches, then store and push. A sensor with no carrier produces nothing.
     */
    private void extrapolate(TrajectoryExtrapolator.Fix fix, String sensorId, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbNode resource = carrier(sensorId, collaborationName, knowledgeSpaceName);
        if (resource == null) {
            return;
        }
        String space = TrajectoryRegistry.space(collaborationName, knowledgeSpaceName);
        // Fixes are keyed by the carrier id, so several sensors on one carrier feed one
        // trajectory.
        TrajectoryRegistry.observe(space, Neo4JId.cleanId(resource.getId()), fix);
        TrajectoryExtrapolator.Fix[] vector = TrajectoryRegistry.fixes(space, Neo4JId.cleanId(resource.getId()));
        // previous can be null on the carrier's first fix; approaches receives it as is and
        // movement is skipped.
        TrajectoryExtrapolator.Fix previous = vector[0];
        TrajectoryExtrapolator.Fix last = vector[1];
        // Territories must be loaded before the perimeter test that follows.
        readTerritories(space, collaborationName, knowledgeSpaceName);
        List<TrajectoryExtrapolator.Zone> zones = dangerZones(resource, collaborationName, knowledgeSpaceName);
        // Count taken before filtering, so outOfPerimeter below equals the number of zones
        // removed.
        int all = zones.size();
        zones.removeIf(zone -> !TrajectoryRegistry.inPerimeter(space, zone, last));
        List<TrajectoryExtrapolator.Approach> approaches = TrajectoryExtrapolator.approaches(previous, last, zones, HORIZON);
        // Without a previous fix, speed and heading are reported as 0.0 and moving as false.
        TrajectoryExtrapolator.Movement movement = previous != null ? TrajectoryExtrapolator.movement(previous, last) : null;
        JSONObject json = new JSONObject()
                .put("resourceId", Neo4JId.cleanId(resource.getId()))
                .put("resourceName", GenericModelHelper.getName(resource))
                .put("sensorId", Neo4JId.cleanId(sensorId))
                .put("date", fix.date().toString())
                .put("latitude", fix.latitude())
                .put("longitude", fix.longitude())
                .put("speed", movement != null ? movement.speed() : 0.0)
                .put("heading", movement != null ? movement.heading() : 0.0)
                .put("moving", movement != null && movement.speed() >= 0.05)
                .put("horizon", HORIZON)
                .put("zones", zones.size())
                .put("outOfPerimeter", all - zones.size());
        JSONArray list = new JSONArray();
        for (TrajectoryExtrapolator.Approach a : approaches) {
            list.put(new JSONObject()
                    .put("zoneId", a.zoneId())
                    .put("zoneName", a.zoneName())
                    .put("inside", a.inside())
                    .put("distance", a.distanceMeters())
                    .put("secondsToArrival", a.secondsToArrival())
                    .put("arrival", a.arrival().toString()));
        }
        json.put("approaches", list);
        // Replaces the carrier's previous entry in its space, so only the latest extrapolation is
        // kept.
        extrapolations.computeIfAbsent(space(collaborationName, knowledgeSpaceName), k -> new ConcurrentHashMap<>())
                .put(Neo4JId.cleanId(resource.getId()), json);
        LOG.debug("[EXTRAPOLATION] {} at {}: {} m/s heading {}°, {}",
                json.getString("resourceName"), fix.date(),
                String.format("%.2f", json.getDouble("speed")), Math.round(json.getDouble("heading")), list);
        // Pushed after storing, so a GET that follows a push already sees the same data.
        broadcast(collaborationName, knowledgeSpaceName, json);
    }

    /**
     * The person (or the community) carrying a spatial sensor, found through its Fixed_Onto links; the carrier id is
     * cached per sensor.
     */
    private GJaxbNode carrier(String sensorId, String collaborationName, String knowledgeSpaceName) throws Exception {
        String sensorKey = key(collaborationName, knowledgeSpaceName, sensorId);
        String known = carriers.get(sensorKey);
        if (known == null) {
            // Starts at the sensor whose property_type is SPATIAL and follows one to four
            // Fixed_Onto hops to a Person or Community in the same collaboration and
            // knowledge-space labels.
            String cypher = "match (s:" + label(collaborationName, knowledgeSpaceName) + " { modelNodeId: '"
                    + literal(Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(sensorId), collaborationName, knowledgeSpaceName))
                    + "' })-[:`{" + COLLAB_NS + "}Fixed_Onto`*1..4]->(a) where s.property_type = 'SPATIAL' "
                    + "and (a:`{" + COLLAB_NS + "}Person` or a:`{" + COLLAB_NS + "}Community`) return distinct a";
            List<GJaxbNode> nodes = query(cypher, collaborationName, knowledgeSpaceName);
            // When several carriers match, the first returned node is taken. A miss is cached as
            // "", so the link query is not repeated for that sensor.
            known = nodes.isEmpty() ? "" : nodes.get(0).getId();
            carriers.put(sensorKey, known);
        }
        if (known.isEmpty()) {
            return null;
        }
        // The carrier node is fetched again on each fix, so its current properties and geolocation
        // are used.
        List<GJaxbNode> nodes = query("match (a:" + label(collaborationName, knowledgeSpaceName) + " { modelNodeId: '"
                + literal(Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(known), collaborationName, knowledgeSpaceName))
                + "' }) return a", collaborationName, knowledgeSpaceName);
        return nodes.isEmpty() ? null : nodes.get(0);
    }

    /** Reloads the active territories of a knowledge space, at most once per TERRITORIES_MILLIS. */
    private void readTerritories(String space, String collaborationName, String knowledgeSpaceName) {
        Long readAt = territoriesReadAt.get(space);
        // For example, a read at t=0 blocks re-reads until t=30000 ms, even if the previous read
        // failed.
        if (readAt != null && System.currentTimeMillis() - readAt < TERRITORIES_MILLIS) {
            return;
        }
        // The timestamp is set before querying, so a failing query is not retried for 30 s.
        territoriesReadAt.put(space, System.currentTimeMillis());
        try {
            List<TrajectoryRegistry.Territory> territories = new ArrayList<>();
            for (GJaxbNode node : query("match (t:" + label(collaborationName, knowledgeSpaceName) + ":ACTIVE:`{" + COLLAB_NS + "}Territory`) return t", collaborationName, knowledgeSpaceName)) {
                TrajectoryExtrapolator.Zone zone = zoneOf(node);
                // Only zones with an outline are kept, so territories with a circle or point
                // geolocation may be dropped here, depending on how Zone builds them.
                if (zone != null && zone.outline() != null) {
                    GJaxbProperty type = GenericModelHelper.findProperty("type", node.getProperty());
                    territories.add(new TrajectoryRegistry.Territory(zone, type != null ? type.getValue() : null));
                }
            }
            // Replaces the whole territory list of the space.
            TrajectoryRegistry.setTerritories(space, territories);
        } catch (Exception e) {
            LOG.warn("The territories of {} are not read: {}", space, e.getMessage());
        }
    }

    /** The areas of the active elements the carrier is susceptible to, and of the active elements generating them. */
    private List<TrajectoryExtrapolator.Zone> dangerZones(GJaxbNode resource, String collaborationName, String knowledgeSpaceName) throws Exception {
        String ks = label(collaborationName, knowledgeSpaceName);
        // Finds the active elements the carrier is susceptible to and, optionally, the active
        // elements of the same space that generate them.
        String cypher = "match (a:" + ks + " { modelNodeId: '"
                + literal(Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(resource.getId()), collaborationName, knowledgeSpaceName))
                + "' })-[:`{" + COLLAB_NS + "}Is_Susceptible_To`]->(p:ACTIVE) "
                + "optional match (p)<-[:`{" + COLLAB_NS + "}Generates`]-(g:" + ks + ":ACTIVE) return distinct p, g";
        Map<String, TrajectoryExtrapolator.Zone> zones = new LinkedHashMap<>();
        for (GJaxbNode node : query(cypher, collaborationName, knowledgeSpaceName)) {
            TrajectoryExtrapolator.Zone zone = zoneOf(node);
            if (zone != null) {
                // The query's models are flattened into nodes, so both p and g nodes arrive here.
                // putIfAbsent keeps the first zone seen for each id and the LinkedHashMap keeps
                // that order.
                zones.putIfAbsent(zone.id(), zone);
            }
        }
        return new ArrayList<>(zones.values());
    }

    /** The simplest danger area of a node, taken from its geolocation: circle, polygon or position. */
    private static TrajectoryExtrapolator.Zone zoneOf(GJaxbNode node) {
        // Only the first item view of the geolocation is considered.
        if (!node.isSetGeolocation() || node.getGeolocation().getItemView().isEmpty()) {
            return null;
        }
        GJaxbNode.Geolocation.ItemView view = node.getGeolocation().getItemView().get(0);
        String id = Neo4JId.cleanId(node.getId());
        String name = GenericModelHelper.getName(node);
        // Tried in order: circle, then the first polygon, then a point. A circle needs a center, a
        // definition and a radius above zero.
        if (view.isSetCircle() && view.getCircle().getCenter() != null && view.getCircle().getCircleDefinition() != null
                && view.getCircle().getCircleDefinition().getRadius() > 0) {
            GJaxbPointType c = view.getCircle().getCenter();
            return TrajectoryExtrapolator.Zone.circle(id, name, new TrajectoryExtrapolator.Point(c.getLatitude(), c.getLongitude()),
                    view.getCircle().getCircleDefinition().getRadius());
        }
        if (view.isSetMultiPolygons() && !view.getMultiPolygons().getPolygon().isEmpty()) {
            List<TrajectoryExtrapolator.Point> outline = new ArrayList<>();
            for (GJaxbPointType p : view.getMultiPolygons().getPolygon().get(0).getPoint()) {
                outline.add(new TrajectoryExtrapolator.Point(p.getLatitude(), p.getLongitude()));
            }
            // With fewer than three points the node has no zone; it does not fall back to its
            // point.
            return outline.size() >= 3 ? TrajectoryExtrapolator.Zone.polygon(id, name, outline) : null;
        }
        if (view.isSetPoint() && view.getPoint().isSetLatitude() && view.getPoint().isSetLongitude()) {
            // A bare position becomes a circle of radius 1.5, in the same unit as the circle
            // definitions.
            return TrajectoryExtrapolator.Zone.circle(id, name, new TrajectoryExtrapolator.Point(view.getPoint().getLatitude(), view.getPoint().getLongitude()), 1.5);
        }
        return null;
    }

    private void broadcast(String collaborationName, String knowledgeSpaceName, JSONObject value) {
        // Without a WebSocket command, extrapolations are only stored, not pushed.
        if (websocket == null) {
            return;
        }
        try {
            GJaxbGetResult result = new GJaxbGetResult();
            result.setWebsocketId(topic(collaborationName, knowledgeSpaceName));
            // Payload shape: {"event":{"trajectoryExtrapolation": value}}, sent to the knowledge
            // space's topic.
            result.setJsonResult(new JSONObject().put("event", new JSONObject().put(EVENT, value)).toString());
            websocket.getResult(result);
        } catch (Exception e) {
            // Push failures are logged only; the stored extrapolation is kept.
            LOG.warn("Trajectory extrapolation not pushed: {}", e.getMessage());
        }
    }

    /**
     * Flattens the nodes of every returned model into one list. A null result or a null model adds
     * nothing.
     */
    private List<GJaxbNode> query(String cypher, String collaborationName, String knowledgeSpaceName) throws Exception {
        List<GJaxbNode> res = new ArrayList<>();
        List<GJaxbGenericModel> models = CoreGovClient.multipleQuery(coreClient, cypher, collaborationName, knowledgeSpaceName);
        if (models != null) {
            for (GJaxbGenericModel model : models) {
                if (model != null) {
                    res.addAll(model.getNode());
                }
            }
        }
        return res;
    }

    private static String label(String collaborationName, String knowledgeSpaceName) {
        // Two backquoted labels, collaboration then knowledge space, matching the nodes of that
        // space.
        return "`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`:`" + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "`";
    }

    private static String space(String collaborationName, String knowledgeSpaceName) {
        return collaborationName + "/" + knowledgeSpaceName;
    }

    /** Escapes a value written inside a single-quoted Cypher string literal. */
    private static String literal(String value) {
        // Backslashes are doubled first, then quotes escaped: a'b becomes a\'b. Reversing the
        // order would double the backslash just added for the quote.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static String key(String collaborationName, String knowledgeSpaceName, String id) {
        // The sensor id is cleaned, so the raw and cleaned forms of an id share one entry.
        return space(collaborationName, knowledgeSpaceName) + "/" + Neo4JId.cleanId(id);
    }

    private static Element first(Element root, String localName) {
        NodeList nodes = root.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    private static String text(Element root, String localName) {
        NodeList nodes = root.getElementsByTagNameNS("*", localName);
        // Text of the first matching descendant in document order, trimmed, or null when there is
        // none.
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
