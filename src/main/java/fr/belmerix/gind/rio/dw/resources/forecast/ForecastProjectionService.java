/*
 * Keeps forecast projections current by combining the last snapshot stored on a forecast node with
 * the latest measure of the sensor it predicts, then recomputing the trajectories. Two paths reach
 * the private project step. publishSnapshot stores the snapshot on the node and projects at once
 * on the caller's thread. CEP sensorEvent documents reach onCepEvent, which records the measure
 * and queues reprojectForecastsOf on a single daemon worker. project gathers the sensor's rules,
 * the risk, actuality and objective cycle, and the forecast quantiles, runs the engine, appends
 * the result to MongoDB and pushes it on the use-case topic; state shared between threads lives in
 * concurrent maps keyed by collaboration, knowledge space and cleaned id.
 */
package fr.belmerix.gind.rio.dw.resources.forecast;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import fr.belmerix.gind.commons.utils.date.UseCaseClock;
import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.event.cep.manager.CepRulesManagerCommand;
import fr.belmerix.gind.event.cep.manager.CepRulesManagerNotifier;
import fr.belmerix.gind.event.interpretation.forecast.ForecastSnapshot;
import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.forecast.projection.ForecastProjection;
import fr.belmerix.gind.forecast.projection.ForecastProjectionEngine;
import fr.belmerix.gind.forecast.projection.ForecastRuleReplayer;
import fr.belmerix.gind.forecast.projection.ProbabilityValue;
import fr.belmerix.gind.forecast.projection.RiskActualityCycle;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNode;
import fr.belmerix.gind.gov.core_gov.GJaxbGetNodeResponse;
import fr.belmerix.gind.gov.core_gov.GJaxbUpdateNode;
import fr.belmerix.gind.launcher.Configuration;
import fr.belmerix.gind.model.interpretation.config.GJaxbCepModelNodeDefinitionType;
import fr.belmerix.gind.model.interpretation.config.GJaxbInterpretationConfig;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;
import fr.belmerix.gind.storage.mongodb.StorageImpl;
import fr.belmerix.gind.websocket.command.WebsocketCommand;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

import javax.xml.namespace.QName;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Live re-projection of the forecasts.
 *
 * <p>Two triggers keep the trajectories of the forecasts up to date:
 * <ul>
 *   <li>CEP events: when a {@code sensorEvent} is observed for a sensor a
 *       forecast predicts, every forecast of that sensor is re-projected from
 *       the new measure;</li>
 *   <li>snapshots published on a forecast node, through
 *       {@link #publishSnapshot(String, String, ForecastSnapshot)}.</li>
 * </ul>
 *
 * <p>The CEP rules of the predicted sensor are selected with
 * {@link ForecastRuleReplayer}, the risks the rules act on are read from the
 * model together with the actualities they create and the objectives that
 * treat them.
 *
 * <p>Projections are stored in MongoDB (collection
 * {@code forecastProjections}, documents isolated by collaboration and
 * knowledge space) and broadcast on the sensors websocket topic of the use
 * case, suffixed with {@code forecast-projection}.
 */
public class ForecastProjectionService {

    private static final Logger LOG = LoggerFactory.getLogger(ForecastProjectionService.class.getName());

    /** MongoDB collection holding the projection history. */
    public static final String COLLECTION = "forecastProjections";
    /** Suffix of the use-case websocket topic. */
    public static final String TOPIC_SUFFIX = "forecast-projection";

    private static final String CORE_NS = "http://fr.belmerix.gind/core-model";
    private static final String COLLAB_NS = "http://fr.belmerix.gind/collaborative-model";
    /**
     * Relationship and label names are built as backquoted Cypher identifiers in
     * {namespace}LocalName form, so they can be pasted directly into the query strings below.
     */
    private static final String PREDICTS = "`{" + CORE_NS + "}Predicts`";
    private static final String CREATES = "`{" + COLLAB_NS + "}Creates`";
    private static final String OBJECTIVE = "`{" + COLLAB_NS + "}Objective`";
    private static final String TREATS = "`{" + COLLAB_NS + "}Treats`";
    private static final String PREVENTS = "`{" + COLLAB_NS + "}Prevents`";
    private static final String ENABLES = "`{" + COLLAB_NS + "}Enables`";

    /**
     * Keys read from the CEP event context; when a key is absent, onCepEvent falls back to the
     * element of the same local name in the event body.
     */
    private static final QName CONTEXT_COLLABORATION = new QName("http://www.gind.belmerix.fr", "collaborationName");
    private static final QName CONTEXT_KNOWLEDGE_SPACE = new QName("http://www.gind.belmerix.fr", "knowledgeSpaceName");

    private final CoreGov coreClient;
    private final WebsocketCommand websocket;
    /**
     * Copy of the configuration properties, read lazily by collection() to open the MongoDB client
     * and find the database name.
     */
    private final Map<String, Object> mongoContext;
    /**
     * Opened on first use by collection(), which is synchronized so that concurrent callers share
     * one collection.
     */
    private MongoCollection<Document> collection = null;

    /** Last measure seen per use case / sensor. */
    private final Map<String, ForecastSnapshot.Point> lastMeasures = new ConcurrentHashMap<>();
    /** Fingerprint of the inputs of the last projection per use case / forecast — repeated events do not trigger a re-projection. */
    private final Map<String, String> lastProjectedInputs = new ConcurrentHashMap<>();
    /** Sensors waiting for a projection (one pending re-projection per sensor). */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();
    /**
     * One worker thread runs every re-projection triggered by measures, so these never overlap one
     * another; it is a daemon so it does not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "forecast-projection");
        t.setDaemon(true);
        return t;
    });

    /**
     * Held in a field so that the exact reference given to addEventObserver can be removed in
     * stop(); a new method reference need not be equal to it.
     */
    private final BiConsumer<org.w3c.dom.Document, Map<QName, String>> measureObserver = this::onCepEvent;

    private static ForecastProjectionService INSTANCE = null;

    /**
     * Returns the instance built by getInstance, or null if getInstance has not yet been called.
     */
    public static synchronized ForecastProjectionService get() {
        return INSTANCE;
    }

    /**
     * Builds the singleton on the first call; later calls return that same instance and ignore
     * their arguments.
     */
    public static synchronized ForecastProjectionService getInstance(Configuration conf, CoreGov coreClient, WebsocketCommand websocket) {
        if (INSTANCE == null) {
            INSTANCE = new ForecastProjectionService(conf, coreClient, websocket);
        }
        return INSTANCE;
    }

    private ForecastProjectionService(Configuration conf, CoreGov coreClient, WebsocketCommand websocket) {
        this.coreClient = coreClient;
        this.websocket = websocket;
        this.mongoContext = new HashMap<>(conf.getProperties());
        // Registering here means CEP events start reaching onCepEvent as soon as the singleton
        // exists.
        CepRulesManagerNotifier.addEventObserver(measureObserver);
    }

    /**
     * Observer fired each time a projection has been recorded and pushed on
     * the use-case topic.
     */
    private volatile BiConsumer<String, String> onProjected = null;

    /**
     * Only one listener is held: a new call replaces the previous one, and null disables
     * notification.
     */
    public void setOnProjected(BiConsumer<String, String> listener) {
        this.onProjected = listener;
    }

    /**
     * After this the instance gets no more CEP events; shutdownNow interrupts the worker and
     * discards queued re-projections.
     */
    public void stop() {
        CepRulesManagerNotifier.removeEventObserver(measureObserver);
        executor.shutdownNow();
    }

    /**
     * Records a snapshot on its forecast node and re-projects it.
     *
     * @throws IllegalArgumentException when the forecast is unknown, is not on
     *         the snapshot's sensor, or when the snapshot does not cover the
     *         curves declared on the forecast.
     */
    public ForecastProjection publishSnapshot(String collaborationName, String knowledgeSpaceName,
                                              ForecastSnapshot snapshot) throws Exception {
        // getNode returns null both for a missing node and for a failed lookup, so both cases end
        // in IllegalArgumentException here.
        GJaxbNode forecast = getNode(snapshot.getForecastId(), collaborationName, knowledgeSpaceName);
        if (forecast == null) {
            throw new IllegalArgumentException("Unknown forecast " + snapshot.getForecastId());
        }
        // The predicted sensor is read on the model.
        String sensorId = predictedSensor(forecast, collaborationName, knowledgeSpaceName);
        // A snapshot without a sensor takes the one the forecast predicts, which may be null when
        // no Predicts edge exists. A snapshot naming a sensor must match it after id cleaning,
        // unless the model shows no predicted sensor, in which case the snapshot's own sensor is
        // kept.
        if (snapshot.getSensorId() == null) {
            snapshot = withSensor(snapshot, sensorId);
        } else if (sensorId != null && !Neo4JId.cleanId(sensorId).equals(Neo4JId.cleanId(snapshot.getSensorId()))) {
            throw new IllegalArgumentException("The forecast " + snapshot.getForecastId() + " predicts " + sensorId
                    + ", not " + snapshot.getSensorId());
        }
        // Validated against the curve ids of the forecast, ordered by ascending quantile, or low,
        // central and high when none are declared.
        snapshot.validate(curveIds(forecast));
        // The node keeps the last snapshot.
        GenericModelHelper.findProperty("last snapshot", forecast.getProperty(), true).setValue(snapshot.toJson());
        // Written with createIfNotExist false, so the node must still exist; it is stored before
        // projecting, so a projection that fails afterwards still leaves the new snapshot on the
        // node.
        updateNode(forecast, collaborationName, knowledgeSpaceName);
        // The seed is the last measure seen from CEP for this sensor; only when none has arrived
        // is the sensor's currentValue property used, dated at the snapshot's issue time.
        ForecastSnapshot.Point seed = lastMeasures.get(key(collaborationName, knowledgeSpaceName, snapshot.getSensorId()));
        if (seed == null) {
            seed = currentValue(snapshot.getSensorId(), snapshot.getIssuedAt(), collaborationName, knowledgeSpaceName);
        }
        return project(collaborationName, knowledgeSpaceName, forecast, snapshot, seed, "snapshot");
    }

    /** Last projection of a forecast, null when it has none yet. */
    public JSONObject lastProjection(String collaborationName, String knowledgeSpaceName, String forecastId)
            throws Exception {
        // Returns null unless the forecast has a non-blank last snapshot, so a forecast cleared by
        // restoreSnapshot hides its older Mongo history; otherwise the newest stored document is
        // returned.
        GJaxbNode forecast = getNode(forecastId, collaborationName, knowledgeSpaceName);
        GJaxbProperty last = forecast == null ? null
                : GenericModelHelper.findProperty("last snapshot", forecast.getProperty());
        if (last == null || last.getValue() == null || last.getValue().isBlank()) {
            return null;
        }
        List<JSONObject> history = history(collaborationName, knowledgeSpaceName, forecastId, 1);
        return history.isEmpty() ? null : history.get(0);
    }

    /** Read access to the model (forecast search). */
    public CoreGov getCoreClient() {
        return coreClient;
    }

    /**
     * Every active forecast of the use case, with its last projection when
     * computed.
     */
    public JSONObject projections(String collaborationName, String knowledgeSpaceName) throws Exception {
        // Only forecasts labelled ACTIVE in this use case are counted; each one then costs a node
        // lookup and a Mongo query inside lastProjection.
        List<GJaxbNode> forecasts = query("match (f:" + label(collaborationName, knowledgeSpaceName)
                + ":ACTIVE:`{" + CORE_NS + "}Forecast`) return distinct f", collaborationName, knowledgeSpaceName);
        List<JSONObject> last = new ArrayList<>();
        for (GJaxbNode forecast : forecasts) {
            JSONObject projection = lastProjection(collaborationName, knowledgeSpaceName, forecast.getId());
            if (projection != null) last.add(projection);
        }
        // Sorted on the computedAt string, newest first; an entry without it gets an empty string
        // and sorts last.
        last.sort((a, b) -> b.optString("computedAt").compareTo(a.optString("computedAt")));
        // The count covers every active forecast, including those not yet projected, so it can be
        // larger than the array length.
        return new JSONObject().put("forecasts", forecasts.size()).put("projections", new JSONArray(last));
    }

    /** Forecasts predicting a sensor. */
    public List<String> forecastsOfSensor(String collaborationName, String knowledgeSpaceName, String sensorId)
            throws Exception {
        List<String> res = new ArrayList<>();
        // The sensor is matched on its modelNodeId, rebuilt from the cleaned id with the
        // collaboration and knowledge space and escaped for the single-quoted literal; only the
        // forecast side carries the use-case labels.
        for (GJaxbNode forecast : query("match (f:" + label(collaborationName, knowledgeSpaceName) + ")-[:" + PREDICTS
                + "]->(s { modelNodeId: '" + escapeLiteral(Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(sensorId),
                collaborationName, knowledgeSpaceName)) + "' }) return distinct f", collaborationName, knowledgeSpaceName)) {
            // Ids are returned in cleaned form.
            res.add(Neo4JId.cleanId(forecast.getId()));
        }
        return res;
    }

    /** Last projection of every forecast on a sensor, newest first. */
    public List<JSONObject> lastProjectionsOfSensor(String collaborationName, String knowledgeSpaceName, String sensorId)
            throws Exception {
        List<JSONObject> res = new ArrayList<>();
        // Same match as forecastsOfSensor; each forecast found then goes through lastProjection,
        // so one without a stored snapshot is left out.
        for (GJaxbNode forecast : query("match (f:" + label(collaborationName, knowledgeSpaceName) + ")-[:" + PREDICTS
                + "]->(s { modelNodeId: '" + escapeLiteral(Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(sensorId),
                collaborationName, knowledgeSpaceName)) + "' }) return distinct f", collaborationName, knowledgeSpaceName)) {
            JSONObject last = lastProjection(collaborationName, knowledgeSpaceName, forecast.getId());
            if (last != null) res.add(last);
        }
        res.sort((a, b) -> b.optString("computedAt").compareTo(a.optString("computedAt")));
        return res;
    }

    /** Re-injects a snapshot, or clears the last one when null. */
    public void restoreSnapshot(String collaborationName, String knowledgeSpaceName, String forecastId,
                                ForecastSnapshot snapshot) throws Exception {
        // A non-null snapshot takes the full publish path, with validation and an immediate
        // projection; the forecastId argument is then ignored in favour of the snapshot's own id.
        if (snapshot != null) {
            publishSnapshot(collaborationName, knowledgeSpaceName, snapshot);
            return;
        }
        GJaxbNode forecast = getNode(forecastId, collaborationName, knowledgeSpaceName);
        if (forecast == null) {
            throw new IllegalArgumentException("Unknown forecast " + forecastId);
        }
        // Clearing writes an empty string rather than removing the property; lastProjection and
        // reprojectForecastsOf both treat a blank value as no snapshot.
        GenericModelHelper.findProperty("last snapshot", forecast.getProperty(), true).setValue("");
        updateNode(forecast, collaborationName, knowledgeSpaceName);
        // Dropping the fingerprint means the next measure for this forecast is not skipped as a
        // repeat, even if the issue time and seed match the old ones.
        lastProjectedInputs.remove(key(collaborationName, knowledgeSpaceName, forecastId));
        // Push the reset on the use-case topic.
        if (websocket != null) {
            fr.belmerix.gind.websocket.command.data.GJaxbGetResult result = new fr.belmerix.gind.websocket.command.data.GJaxbGetResult();
            result.setWebsocketId(topic(collaborationName, knowledgeSpaceName));
            result.setJsonResult(new JSONObject().put("event", new JSONObject()
                    .put("forecastCleared", new JSONObject().put("forecastId", Neo4JId.cleanId(forecastId)))).toString());
            websocket.getResult(result);
        }
    }

    /** Recent projection history of a forecast, newest first. */
    public List<JSONObject> history(String collaborationName, String knowledgeSpaceName, String forecastId, int limit) {
        List<JSONObject> res = new ArrayList<>();
        // Filtered on the use case and the cleaned forecast id; sorting on _id descending gives
        // newest first because ObjectId values begin with their creation time. A limit of 0
        // returns the whole history, since MongoDB reads zero as no limit.
        try (MongoCursor<Document> it = collection().find(Filters.and(
                Filters.eq("collaborationName", collaborationName),
                Filters.eq("knowledgeSpaceName", knowledgeSpaceName),
                Filters.eq("forecastId", Neo4JId.cleanId(forecastId))))
                .sort(Sorts.descending("_id")).limit(limit).iterator()) {
            while (it.hasNext()) {
                Document doc = it.next();
                // The Mongo-only fields _id and storedAt are dropped; collaborationName and
                // knowledgeSpaceName stay in the returned object.
                doc.remove("_id");
                doc.remove("storedAt");
                res.add(new JSONObject(doc.toJson()));
            }
        }
        return res;
    }

    /**
     * Computes and publishes one projection from the sensor's rules, the cycle they act on, the
     * forecast's quantiles and the seed, at the current time of the use-case clock. Results are
     * stored, then pushed, then reported to onProjected, in that order; an exception at any step
     * stops the later ones and reaches the caller.
     */
    private ForecastProjection project(String collaborationName, String knowledgeSpaceName, GJaxbNode forecast,
                                       ForecastSnapshot snapshot, ForecastSnapshot.Point seed,
                                       String trigger) throws Exception {
        // Picks the CEP manager holding rules for this use case; its context is handed to the
        // engine, and its rules are narrowed to the snapshot's sensor.
        CepRulesManagerCommand cep = cep(collaborationName, knowledgeSpaceName);
        List<GJaxbInterpretationConfig> rules = ForecastRuleReplayer.rulesOfSensor(
                cep.findRules(collaborationName, knowledgeSpaceName), snapshot.getSensorId());
        ForecastProjection projection = new ForecastProjectionEngine(cep.getContext()).project(snapshot, quantiles(forecast),
                rules, seed, cycle(rules, collaborationName, knowledgeSpaceName),
                UseCaseClock.localDateTime(collaborationName, knowledgeSpaceName));
        JSONObject json = projection.toJson();
        // The id comes from the snapshot, not the node, and is cleaned so that history, which
        // filters on the cleaned id, finds it.
        json.put("forecastId", Neo4JId.cleanId(snapshot.getForecastId()));
        json.put("forecastName", GenericModelHelper.getName(forecast));
        json.put("trigger", trigger);
        // Mongo history.
        Document doc = Document.parse(json.toString());
        doc.put("collaborationName", collaborationName);
        doc.put("knowledgeSpaceName", knowledgeSpaceName);
        doc.put("storedAt", UseCaseClock.date(collaborationName, knowledgeSpaceName));
        collection().insertOne(doc);
        // Push on the use-case topic.
        if (websocket != null) {
            fr.belmerix.gind.websocket.command.data.GJaxbGetResult result = new fr.belmerix.gind.websocket.command.data.GJaxbGetResult();
            result.setWebsocketId(topic(collaborationName, knowledgeSpaceName));
            result.setJsonResult(new JSONObject().put("event", new JSONObject()
                    .put("forecastProjection", json)).toString());
            websocket.getResult(result);
        }
        LOG.info("Forecast {} projected ({}): {} trajectory(ies)", snapshot.getForecastId(), trigger,
                projection.getTrajectories().size());
        // The listener runs on the caller's thread: the worker thread for measures, the request
        // thread for published snapshots.
        if (onProjected != null) {
            onProjected.accept(collaborationName, knowledgeSpaceName);
        }
        return projection;
    }

    /**
     * Pushes an applicative event on the use-case topic consumed by the
     * websockets. Best effort: a missing websocket or a push failure must not
     * break the business operation.
     */
    public void broadcast(String collaborationName, String knowledgeSpaceName, String key, JSONObject value) {
        if (websocket == null) {
            return;
        }
        try {
            fr.belmerix.gind.websocket.command.data.GJaxbGetResult result = new fr.belmerix.gind.websocket.command.data.GJaxbGetResult();
            result.setWebsocketId(topic(collaborationName, knowledgeSpaceName));
            result.setJsonResult(new JSONObject().put("event", new JSONObject().put(key, value)).toString());
            websocket.getResult(result);
        } catch (Exception e) {
            LOG.warn("Forecast event {} not pushed: {}", key, e.getMessage());
        }
    }

    /**
     * The suffix is concatenated straight onto the sensors topic of the use case, so subscribers
     * must use exactly this string.
     */
    public static String topic(String collaborationName, String knowledgeSpaceName) {
        return TopicManager.getTopic(GJaxbTopicDefinition.SENSORS, collaborationName, knowledgeSpaceName) + TOPIC_SUFFIX;
    }

    /**
     * Called by the CEP notifier; it only parses and de-duplicates the event, leaving the model
     * and Mongo work to the executor.
     */
    private void onCepEvent(org.w3c.dom.Document event, Map<QName, String> context) {
        Element root = event.getDocumentElement();
        // Only documents whose root local name is sensorEvent are handled; the namespace of the
        // root is not checked.
        if (!"sensorEvent".equals(root.getLocalName())) return;
        String sensorId = text(root, "sensorId");
        String date = text(root, "date");
        String value = text(root, "value");
        // Context values take precedence over the body; text(...) is evaluated either way because
        // getOrDefault receives its default eagerly.
        String collaborationName = context.getOrDefault(CONTEXT_COLLABORATION, text(root, "collaborationName"));
        String knowledgeSpaceName = context.getOrDefault(CONTEXT_KNOWLEDGE_SPACE, text(root, "knowledgeSpaceName"));
        // An event missing any of these five values is dropped without logging.
        if (sensorId == null || date == null || value == null || collaborationName == null || knowledgeSpaceName == null) return;
        ForecastSnapshot.Point measure;
        try {
            // A date longer than 19 characters keeps only its first 19, the date and time to the
            // second, so fractions and zone suffixes are dropped; an unparseable date or value
            // drops the event.
            measure = new ForecastSnapshot.Point(LocalDateTime.parse(date.length() > 19
                    ? date.substring(0, 19) : date), Double.parseDouble(value));
        } catch (RuntimeException e) {
            return;
        }
        String sensorKey = key(collaborationName, knowledgeSpaceName, sensorId);
        // put stores the new measure and returns the previous one; when equals reports them the
        // same, the event is a repeat and nothing is queued.
        if (measure.equals(lastMeasures.put(sensorKey, measure))) return;
        // At most one queued task per sensor: a burst of measures before the worker runs yields
        // one re-projection, which reads the latest stored measure. The key leaves pending when
        // the task starts, so a measure arriving during the run queues another.
        if (pending.add(sensorKey)) {
            executor.submit(() -> {
                pending.remove(sensorKey);
                try {
                    reprojectForecastsOf(sensorId, collaborationName, knowledgeSpaceName);
                } catch (Exception e) {
                    LOG.warn("Forecast projection of sensor " + sensorId + " failed: " + e.getMessage(), e);
                }
            });
        }
    }

    private void reprojectForecastsOf(String sensorId, String collaborationName, String knowledgeSpaceName)
            throws Exception {
        // Read again at run time, so the seed is the newest measure, not necessarily the one that
        // queued this task.
        ForecastSnapshot.Point seed = lastMeasures.get(key(collaborationName, knowledgeSpaceName, sensorId));
        for (GJaxbNode forecast : query("match (f:" + label(collaborationName, knowledgeSpaceName) + ")-[:" + PREDICTS
                + "]->(s { modelNodeId: '" + escapeLiteral(Neo4JId.createIdUsingCollaboration(Neo4JId.cleanId(sensorId),
                collaborationName, knowledgeSpaceName)) + "' }) return distinct f", collaborationName, knowledgeSpaceName)) {
            // Forecasts with no stored snapshot have nothing to project from and are skipped.
            GJaxbProperty last = GenericModelHelper.findProperty("last snapshot", forecast.getProperty());
            if (last == null || last.getValue() == null || last.getValue().isBlank()) continue;
            ForecastSnapshot snapshot = ForecastSnapshot.fromJson(last.getValue());
            // A snapshot whose whole known horizon already happened before the
            // measure adds nothing to the projection.
            // Its projection is recomputed anyway when the next snapshot of the
            // forecast is published, using the then current measure.
            if (seed != null && snapshot.getCurves().values().stream()
                    .noneMatch(points -> points.stream().anyMatch(p -> p.date().isAfter(seed.date())))) {
                continue;
            }
            // Repeated sensor events: only re-compute when the inputs actually changed.
            String input = snapshot.getIssuedAt() + "/" + seed;
            // The fingerprint joins the snapshot issue time and the seed's text form, and is
            // stored before projecting, so the same inputs are not projected twice even when the
            // first attempt threw.
            if (input.equals(lastProjectedInputs.put(key(collaborationName, knowledgeSpaceName, forecast.getId()), input))) {
                continue;
            }
            // An exception here ends the loop, so later forecasts of the sensor are not projected
            // in this run; the worker logs it.
            project(collaborationName, knowledgeSpaceName, forecast, snapshot, seed, "measure");
        }
    }

    /** Risks the rules act on, objectives treating them, and actualities created — read on the live model. */
    private RiskActualityCycle cycle(List<GJaxbInterpretationConfig> rules, String collaborationName,
                                     String knowledgeSpaceName) throws Exception {
        // known gathers every node reached, keyed by the id as the rule references it or by the
        // cleaned node id: rule targets, actualities created by risks, and objectives.
        Map<String, RiskActualityCycle.KnownNode> known = new HashMap<>();
        Map<String, List<RiskActualityCycle.KnownNode>> generatedBy = new HashMap<>();
        for (GJaxbInterpretationConfig rule : rules) {
            // Rules without a model action reference no nodes and add nothing to the cycle.
            if (rule.getCepRuleDefinition() == null || rule.getCepRuleDefinition().getModelAction() == null) continue;
            for (GJaxbCepModelNodeDefinitionType nodeDefinition : rule.getCepRuleDefinition().getModelAction().getNode()) {
                String id = nodeDefinition.getReferenceNodeId();
                // A node referenced by several rules is fetched and recorded once.
                if (id == null || known.containsKey(id)) continue;
                GJaxbNode node = getNode(id, collaborationName, knowledgeSpaceName);
                if (node == null) continue;
                known.put(id, knownNode(node));
                // Only nodes whose type local part is Risk have their Creates edges followed;
                // generatedBy maps such a risk to its actualities, possibly an empty list.
                if (node.getType() != null && "Risk".equals(node.getType().getLocalPart())) {
                    List<RiskActualityCycle.KnownNode> actualities = new ArrayList<>();
                    for (GJaxbNode actuality : query("match (r { modelNodeId: '"
                            + escapeLiteral(Neo4JId.createIdUsingCollaboration(id, collaborationName, knowledgeSpaceName))
                            + "' })-[:" + CREATES + "]->(a:" + label(collaborationName, knowledgeSpaceName) + ") return distinct a",
                            collaborationName, knowledgeSpaceName)) {
                        RiskActualityCycle.KnownNode a = knownNode(actuality);
                        actualities.add(a);
                        // putIfAbsent keeps the first entry when an actuality is also referenced
                        // by a rule or by another risk.
                        known.putIfAbsent(a.id(), a);
                    }
                    generatedBy.put(id, actualities);
                }
            }
        }
        Map<String, List<RiskActualityCycle.KnownNode>> objectivesOf = new HashMap<>();
        // Iterates over a copy because objectives found below are added to known during the loop;
        // those objectives are not searched for objectives of their own.
        for (String problemId : new ArrayList<>(known.keySet())) {
            List<RiskActualityCycle.KnownNode> objectives = new ArrayList<>();
            // Only objectives labelled FREEZE in this use case and linked to the node by Treats,
            // Prevents or Enables are kept.
            for (GJaxbNode objective : query("match (o:" + label(collaborationName, knowledgeSpaceName) + ":FREEZE:" + OBJECTIVE
                    + ")-[:" + TREATS + "|" + PREVENTS + "|" + ENABLES + "]->(p { modelNodeId: '"
                    + escapeLiteral(Neo4JId.createIdUsingCollaboration(problemId, collaborationName, knowledgeSpaceName))
                    + "' }) return distinct o", collaborationName, knowledgeSpaceName)) {
                RiskActualityCycle.KnownNode o = knownNode(objective);
                objectives.add(o);
                known.putIfAbsent(o.id(), o);
            }
            // Nodes with no objective are left out of objectivesOf rather than mapped to an empty
            // list.
            if (!objectives.isEmpty()) {
                objectivesOf.put(problemId, objectives);
            }
        }
        return new RiskActualityCycle(known, generatedBy, objectivesOf);
    }

    private static RiskActualityCycle.KnownNode knownNode(GJaxbNode node) {
        // Any status set lacking ACTIVE, including an empty one, is reported as FREEZE.
        String status = node.getStatus().contains(GJaxbStatusType.ACTIVE) ? "ACTIVE" : "FREEZE";
        GJaxbProperty probability = GenericModelHelper.findProperty("probability", node.getProperty());
        // A missing probability property gives null; otherwise ProbabilityValue parses the
        // property text.
        Double p = probability == null ? null : ProbabilityValue.parse(probability.getValue());
        if (p == null && node.getType() != null && "Risk".equals(node.getType().getLocalPart())) {
            // A risk without a recorded probability: unknown while active,
            // zero when frozen.
            p = "ACTIVE".equals(status) ? null : Double.valueOf(0.0);
        }
        // The type is passed as the full QName string, {namespace}local, or null when the node has
        // none.
        return new RiskActualityCycle.KnownNode(Neo4JId.cleanId(node.getId()), GenericModelHelper.getName(node),
                node.getType() == null ? null : node.getType().toString(),
                new RiskActualityCycle.NodeState(status, p));
    }

    /** Curve id -> quantile declared on the forecast node. */
    static Map<String, Double> quantiles(GJaxbNode forecast) {
        // A LinkedHashMap keeps the row order of the curves property.
        Map<String, Double> res = new LinkedHashMap<>();
        GJaxbProperty curves = GenericModelHelper.findProperty("curves", forecast.getProperty());
        if (curves != null && curves.getValue() != null && !curves.getValue().isBlank()) {
            // The property holds a JSON array of rows, each an array of name/value cells; a row
            // with cells id=p90 and quantile=0.9 yields p90 mapped to 0.9.
            org.json.JSONArray rows = new org.json.JSONArray(curves.getValue());
            for (int i = 0; i < rows.length(); i++) {
                String id = null;
                Double quantile = null;
                org.json.JSONArray cells = rows.getJSONArray(i);
                for (int c = 0; c < cells.length(); c++) {
                    JSONObject cell = cells.getJSONObject(c);
                    if ("id".equals(cell.optString("name"))) {
                        id = cell.optString("value");
                    } else if ("quantile".equals(cell.optString("name"))) {
                        // A quantile cell whose value is not a number makes this method throw
                        // NumberFormatException.
                        quantile = Double.valueOf(cell.optString("value"));
                    }
                }
                // Rows lacking either an id or a quantile are skipped; a repeated id takes the
                // later quantile but keeps its first position.
                if (id != null && quantile != null) res.put(id, quantile);
            }
        }
        // The defaults apply whenever no row gives both fields, including an absent or blank
        // property.
        if (res.isEmpty()) {
            res.put("low", 0.1);
            res.put("central", 0.5);
            res.put("high", 0.9);
        }
        return res;
    }

    private static List<String> curveIds(GJaxbNode forecast) {
        Map<String, Double> quantiles = quantiles(forecast);
        List<String> ids = new ArrayList<>(quantiles.keySet());
        // Sorted by ascending quantile, so high 0.9, low 0.1, central 0.5 becomes low, central,
        // high; equal quantiles keep map order because List.sort is stable.
        ids.sort((a, b) -> Double.compare(quantiles.get(a), quantiles.get(b)));
        return ids;
    }

    private String predictedSensor(GJaxbNode forecast, String collaborationName, String knowledgeSpaceName) throws Exception {
        // When the forecast predicts several sensors, the first one returned is used; no Predicts
        // edge gives null.
        List<GJaxbNode> sensors = query("match (f { modelNodeId: '" + escapeLiteral(Neo4JId.createIdUsingCollaboration(
                Neo4JId.cleanId(forecast.getId()), collaborationName, knowledgeSpaceName))
                + "' })-[:" + PREDICTS + "]->(s) return distinct s", collaborationName, knowledgeSpaceName);
        return sensors.isEmpty() ? null : Neo4JId.cleanId(sensors.get(0).getId());
    }

    private ForecastSnapshot.Point currentValue(String sensorId, LocalDateTime date, String collaborationName,
                                                String knowledgeSpaceName) throws Exception {
        GJaxbNode sensor = getNode(sensorId, collaborationName, knowledgeSpaceName);
        if (sensor == null) return null;
        GJaxbProperty currentValue = GenericModelHelper.findProperty("currentValue", sensor.getProperty());
        if (currentValue == null || currentValue.getValue() == null || currentValue.getValue().isBlank()) return null;
        try {
            // The value is dated at the given time, here the snapshot's issue time, not when the
            // sensor recorded it; a non-numeric value gives null, meaning no seed.
            return new ForecastSnapshot.Point(date, Double.parseDouble(currentValue.getValue()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static ForecastSnapshot withSensor(ForecastSnapshot snapshot, String sensorId) {
        // A new snapshot is built by passing its JSON form, with sensorId replaced, back through
        // fromJson.
        JSONObject json = new JSONObject(snapshot.toJson());
        json.put("sensorId", sensorId);
        return ForecastSnapshot.fromJson(json.toString());
    }

    private GJaxbNode getNode(String id, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbGetNode request = new GJaxbGetNode();
        request.setId(Neo4JId.cleanId(id));
        request.setSelectedKnowledgeSpace(selected(collaborationName, knowledgeSpaceName));
        try {
            // Any exception from the core client is logged at debug level and turned into null, so
            // callers see missing nodes and failed lookups alike.
            GJaxbGetNodeResponse response = coreClient.getNode(request);
            return response == null ? null : response.getNode();
        } catch (Exception e) {
            LOG.debug("Node {} not found: {}", id, e.getMessage());
            return null;
        }
    }

    private void updateNode(GJaxbNode node, String collaborationName, String knowledgeSpaceName) throws Exception {
        GJaxbUpdateNode request = new GJaxbUpdateNode();
        request.setNode(node);
        request.setSelectedKnowledgeSpace(selected(collaborationName, knowledgeSpaceName));
        // Unlike getNode, errors here reach the caller; createIfNotExist false limits the call to
        // updating an existing node.
        request.setCreateIfNotExist(false);
        coreClient.updateNode(request);
    }

    private List<GJaxbNode> query(String cypher, String collaborationName, String knowledgeSpaceName) throws Exception {
        List<GJaxbNode> res = new ArrayList<>();
        // Nodes of every returned model are merged into one list; a null result or a null model
        // contributes nothing.
        List<GJaxbGenericModel> models = CoreGovClient.multipleQuery(coreClient, cypher, collaborationName, knowledgeSpaceName);
        if (models != null) {
            for (GJaxbGenericModel model : models) {
                if (model != null) res.addAll(model.getNode());
            }
        }
        return res;
    }

    private static GJaxbSelectedKnowledgeSpace selected(String collaborationName, String knowledgeSpaceName) {
        GJaxbSelectedKnowledgeSpace selected = new GJaxbSelectedKnowledgeSpace();
        selected.setCollaborationName(collaborationName);
        selected.setKnowledgeName(knowledgeSpaceName);
        return selected;
    }

    /** Content of a single-quoted Cypher string literal. */
    static String escapeLiteral(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again: input a'b\c becomes a\'b\\c.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private static String label(String collaborationName, String knowledgeSpaceName) {
        // Backquoted labels for the collaboration and knowledge space, as transformed by
        // RegExpHelper, restrict matches to nodes of this use case.
        return "`" + RegExpHelper.toRegexFriendlyName(collaborationName) + "`:`"
                + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName) + "`";
    }

    private static CepRulesManagerCommand cep(String collaborationName, String knowledgeSpaceName) {
        // Returns the first CEP manager that has rules for the use case; when none has any, the
        // last listed instance is used and the projection runs with no rules. It throws only when
        // no manager exists in this JVM.
        CepRulesManagerCommand any = null;
        for (CepRulesManagerCommand command : CepRulesManagerCommand.instances()) {
            if (!command.findRules(collaborationName, knowledgeSpaceName).isEmpty()) return command;
            any = command;
        }
        if (any == null) {
            throw new IllegalStateException("The forecast projection needs the CEP in the same JVM");
        }
        return any;
    }

    private synchronized MongoCollection<Document> collection() {
        if (collection == null) {
            MongoClient client = StorageImpl.createMongoClient(mongoContext);
            // The database name comes from the mongodb-database-name property of the
            // configuration.
            collection = client.getDatabase((String) mongoContext.get("mongodb-database-name")).getCollection(COLLECTION);
        }
        return collection;
    }

    private static String key(String collaborationName, String knowledgeSpaceName, String id) {
        // Ids go through Neo4JId.cleanId, so every map entry uses one id form whatever form the
        // caller passed.
        return collaborationName + "/" + knowledgeSpaceName + "/" + Neo4JId.cleanId(id);
    }

    private static String text(Element root, String localName) {
        // Takes the first element in document order with this local name in any namespace and at
        // any depth, with its text trimmed; none found gives null.
        NodeList nodes = root.getElementsByTagNameNS("*", localName);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }
}
