/*
 * Re-applies the connection settings of data source nodes whenever a model is published, but only
 * for nodes whose connection settings changed since the last publish. For each node with a
 * "connect" property, a fingerprint of its type and the listed property values is compared with
 * the one last stored under its workspace key. Changed nodes are queued on one daemon thread,
 * which sends Forecast nodes to the forecast connector and all others to the sensor manager as a
 * config update. init must run with an address before get returns a usable instance.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.rio.dw.resources.forecast.VigicruesConnector;
import fr.belmerix.gind.sensors.manager.SensorManager;
import fr.belmerix.gind.sensors.manager.SensorManagerClient;
import fr.belmerix.gind.sensors.manager.data.GJaxbUpdateConfigOfSensor;
import fr.belmerix.gind.sensors.model.GJaxbSensorModel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the connection config of every data source up to date in the
 * sensor-manager (or the forecast connector), each time a model is published:
 * only the data sources whose connection config changed are re-applied.
 */
public class DataSourceConnections {

    private static final Logger LOG = LoggerFactory.getLogger(DataSourceConnections.class.getName());

    private static final String CORE_NS = "http://fr.belmerix.gind/core-model";
    private static final QName FORECAST = new QName(CORE_NS, "Forecast");
    /**
     * Only these properties feed the fingerprint, so a change to any other property of a node does
     * not trigger a new apply.
     */
    private static final String[] CONNECTION_PROPERTIES = { "connect", "provider", "station code", "polling period (minutes)", "mastodon instance",
            "hashtags", "language", "type", "nature", "unit", "curves" };

    private static DataSourceConnections INSTANCE = null;

    private final SensorManager sensorManager;

    /**
     * The last fingerprint per "collaboration/knowledgeSpace/id" key. It is stored before apply
     * runs, so a failed apply is not retried until the settings change again.
     */
    private final Map<String, String> fingerprints = new ConcurrentHashMap<>();

    /**
     * A single thread runs the applies one at a time in publish order, so slow remote calls never
     * block published. Daemon threads do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor((Runnable r) -> {
        Thread t = new Thread(r, "data-source-connections");
        t.setDaemon(true);
        return t;
    });

    private DataSourceConnections(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
    }

    public static synchronized void init(String sensorManagerAddress) {
        // Runs only once. If the client cannot be created, INSTANCE stays null, so get returns
        // null and callers must check for it.
        if (INSTANCE == null && sensorManagerAddress != null) {
            try {
                INSTANCE = new DataSourceConnections(SensorManagerClient.createClient(sensorManagerAddress));
            } catch (Exception e) {
                LOG.error("Connections of the data sources disabled: {}", e.getMessage());
            }
        }
    }

    public static DataSourceConnections get() {
        return INSTANCE;
    }

    public void published(String collaborationName, String knowledgeSpaceName, GJaxbGenericModel model) {
        if (model == null || collaborationName == null || knowledgeSpaceName == null) {
            return;
        }
        for (GJaxbNode node : model.getNode()) {
            if (node == null || node.getId() == null) {
                continue;
            }
            // only the data sources with a connection configuration are handled
            if (GenericModelHelper.findProperty("connect", node.getProperty()) == null) {
                continue;
            }
            // Same key layout as DataSourceConnectionStates uses, so both registries address a
            // data source the same way.
            String key = collaborationName + "/" + knowledgeSpaceName + "/" + Neo4JId.cleanId(node.getId());
            String fingerprint = fingerprint(node);
            // put returns the previous fingerprint. On the first publish it returns null, so the
            // node is applied; an identical republish returns the same string and is skipped.
            if (fingerprint.equals(fingerprints.put(key, fingerprint))) {
                continue;
            }
            // The lambda holds the node object itself, so apply uses the node as it is when the
            // task runs.
            executor.execute(() -> apply(node, collaborationName, knowledgeSpaceName));
        }
    }

    private void apply(GJaxbNode node, String collaborationName, String knowledgeSpaceName) {
        try {
            // Forecast nodes go only to the forecast connector and never reach the sensor manager.
            if (FORECAST.equals(node.getType())) {
                VigicruesConnector.apply(node, collaborationName, knowledgeSpaceName);
                return;
            }
            GJaxbUpdateConfigOfSensor req = new GJaxbUpdateConfigOfSensor();
            req.setSensorModel(new GJaxbSensorModel());
            req.getSensorModel().setNode(node);
            req.setCollaborationName(collaborationName);
            req.setKnowledgeSpaceName(knowledgeSpaceName);
            sensorManager.updateConfigOfSensor(req);
        } catch (Throwable e) {
            LOG.error("Connection of the data source \"{}\" not updated: {}", value(node, "name"), e.getMessage());
        }
    }

    private static String fingerprint(GJaxbNode node) {
        StringBuilder sb = new StringBuilder(String.valueOf(node.getType()));
        for (String name : CONNECTION_PROPERTIES) {
            sb.append('|').append(value(node, name));
        }
        return sb.toString();
    }

    private static String value(GJaxbNode node, String name) {
        GJaxbProperty p = GenericModelHelper.findProperty(name, node.getProperty());
        // A missing property yields null, which the fingerprint appends as the text "null".
        return p == null ? null : p.getValue();
    }

}
