/*
 * Keeps, per data source, the JSON form of its last connection event under the key
 * "collaboration/knowledgeSpace/" plus the cleaned data source id. A DISCONNECTED event drops the
 * entry instead of storing it. received only updates the map, while publish updates it and then,
 * if setWebsocket has supplied a command, also pushes the event to the SENSORS topic of the
 * event's workspace. states reads the map back by key prefix. Marshalling or sending failures are
 * logged at debug level and swallowed, so callers never see them.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.commons.utils.xml.XMLGregorianCalendarHelper;
import fr.belmerix.gind.eventtype.GJaxbDataSourceConnectionEvent;
import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared, in-memory registry of the connection state of the data sources: it
 * remembers the last {@link GJaxbDataSourceConnectionEvent} of each data
 * source (keyed by collaboration, knowledge space and data source id), a
 * disconnected data source being forgotten.
 */
public final class DataSourceConnectionStates {

    private static final Logger LOG = LoggerFactory.getLogger(DataSourceConnectionStates.class.getName());

    public static final String CONNECTED = "CONNECTED";
    public static final String FAILING = "FAILING";
    public static final String SUSPENDED = "SUSPENDED";
    public static final String DISCONNECTED = "DISCONNECTED";

    /**
     * Concurrent map because events are recorded and states are read from different callers
     * without locking; the values are the JSON already marshalled by toJson.
     */
    private static final Map<String, JSONObject> STATES = new ConcurrentHashMap<>();

    /**
     * Volatile so a command set on one thread is seen by publish on others; stays null until
     * setWebsocket is called, and publish then only records.
     */
    private static volatile WebsocketCommand websocket = null;

    private DataSourceConnectionStates() {
    }

    public static void setWebsocket(WebsocketCommand websocketCommand) {
        // The first non-null command wins and later calls are ignored, so the push target cannot
        // be replaced once set.
        if (websocket == null && websocketCommand != null) {
            websocket = websocketCommand;
        }
    }

    /**
     * Records a connection event without republishing it.
     */
    public static void received(GJaxbDataSourceConnectionEvent event) {
        try {
            // toJson runs before record, so an event that fails to marshal leaves the previous
            // state in place.
            record(event, toJson(event));
        } catch (Exception e) {
            LOG.debug("State of the connection of {} not recorded: {}", event.getDataSourceId(), e.getMessage());
        }
    }

    /**
     * Records a connection event and pushes it to the sensors topic of its
     * workspace.
     */
    public static void publish(GJaxbDataSourceConnectionEvent event) {
        try {
            JSONObject json = toJson(event);
            // Recorded before sending, so a failing push still leaves the new state visible to
            // states.
            record(event, json);
            // Reads the volatile field once so the null check and the call use the same command.
            WebsocketCommand ws = websocket;
            if (ws != null) {
                // One timestamp fills both createAt and sendAt, because the event is created and
                // sent in the same step.
                String now = XMLGregorianCalendarHelper.getInstance().getNewCalendar(new Date()).toXMLFormat();
                JSONObject result = new JSONObject();
                result.put("event", json);
                result.put("createAt", now);
                result.put("sendAt", now);
                GJaxbGetResult request = new GJaxbGetResult();
                request.setWebsocketId(
                        TopicManager.getTopic(GJaxbTopicDefinition.SENSORS, event.getCollaborationName(), event.getKnowledgeSpaceName()));
                request.setJsonResult(result.toString());
                ws.getResult(request);
            }
        } catch (Exception e) {
            LOG.debug("State of the connection of {} not published: {}", event.getDataSourceId(), e.getMessage());
        }
    }

    /**
     * The last state of each data source of the workspace.
     */
    public static JSONArray states(String collaborationName, String knowledgeSpaceName) {
        // The trailing slash keeps workspace "a/b" from matching keys of "a/bc/...".
        String prefix = collaborationName + "/" + knowledgeSpaceName + "/";
        JSONArray res = new JSONArray();
        // Iterating a ConcurrentHashMap gives no fixed order and may miss or include entries
        // changed during the loop.
        STATES.forEach((key, json) -> {
            if (key.startsWith(prefix)) {
                res.put(json);
            }
        });
        return res;
    }

    private static JSONObject toJson(GJaxbDataSourceConnectionEvent event) throws Exception {
        return new JSONObject(JSONJAXBContext.getInstance().marshallAnyElement(event));
    }

    private static void record(GJaxbDataSourceConnectionEvent event, JSONObject json) {
        String key = event.getCollaborationName() + "/" + event.getKnowledgeSpaceName() + "/"
                + Neo4JId.cleanId(event.getDataSourceId());
        // A removal of a key that is absent is a no-op, so repeated DISCONNECTED events are
        // harmless.
        if (DISCONNECTED.equals(event.getState())) {
            STATES.remove(key);
        } else {
            STATES.put(key, json);
        }
    }

}
