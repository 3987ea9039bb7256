/*
 * Routes text messages to WebSocket endpoints grouped by topic. addTopic files an endpoint under a
 * topic taken from its upgrade request path. broadcastMessage sends a string to each endpoint of
 * one topic and drops any whose send throws, from this map and from EndpointHandler. The topic map
 * is static and shared, while the locker map belongs to the instance returned by getInstance.
 */
package fr.belmerix.gind.generic.application.websocket.pubsub;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;
import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.generic.application.websocket.chat.EndpointHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jetty.websocket.api.WriteCallback;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicManager {

    private static Logger LOG = LoggerFactory.getLogger(TopicManager.class.getName());
    private static TopicManager INSTANCE;

    /**
     * Lists are CopyOnWriteArrayList, so a broadcast can iterate while other threads add or remove
     * endpoints without a ConcurrentModificationException.
     */
    private static Map<String, List<Endpoint>> topicsMap = Collections.synchronizedMap(new HashMap<String, List<Endpoint>>());
    private Map<String, MessageLocker> messageLockersMap = Collections.synchronizedMap(new HashMap<String, MessageLocker>());
    
    private TopicManager() {
    }

    public static TopicManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new TopicManager();
        }
        return INSTANCE;
    }

    public static String getTopic(GJaxbTopicDefinition definition, String collaborationName, String knowledgeSpaceName) {
        return definition.value() + "__" + RegExpHelper.toRegexFriendlyName(collaborationName) + "__"
                + RegExpHelper.toRegexFriendlyName(knowledgeSpaceName);
    }

    public void addTopic(Endpoint endpoint) {
        // The topic is the request path with "/ws/pubsub/" cut out, so /ws/pubsub/news gives the
        // key news and /ws/pubsub/a/b gives a/b.
        String topic = endpoint.getSession().getUpgradeRequest().getRequestURI().getPath().replace("/ws/pubsub/", "");
        // Creates the list for a new topic on first use; the same endpoint added twice appears
        // twice.
        topicsMap.computeIfAbsent(topic, k -> new CopyOnWriteArrayList<Endpoint>()).add(endpoint);
        LOG.debug("add endpoint on topic: " + topic + " - stored keys: " + topicsMap.keySet());
    }

    public List<Endpoint> findTopic(String topicName) {
        // Returns null for an unknown topic, not an empty list.
        return topicsMap.get(topicName);
    }

    public Map<String, List<Endpoint>> getTopicsMap() {
        return topicsMap;
    }

    public Map<String, MessageLocker> getMessageLockersMap() {
        return messageLockersMap;
    }


    public void broadcastMessage(String topic, String message) {
        List<Endpoint> endpoints = findTopic(topic);
        List<Endpoint> endpointsToRemote = new ArrayList<Endpoint>();
        if (endpoints != null && !endpoints.isEmpty()) {
            for (Endpoint p : endpoints) {
                try {
                    // Sends asynchronously with a no-op callback, so later failures are ignored;
                    // only exceptions thrown by this call mark the endpoint for removal.
                    p.getSession().getRemote().sendString(message, WriteCallback.NOOP);
                    LOG.debug("Send message on topic '" + topic + "' on " + p.getSession().getRemoteAddress());
                } catch (Throwable e) {
                    LOG.warn("Error to Send message on topic '" + topic + "' on " + p.getSession().getRemoteAddress() + ". Perhaps, it has not been created from the browser - stored keys: " + getInstance().getTopicsMap());
                    LOG.warn(e.getMessage(), e);
                    // Si on n'arrive pas à écrire dessus, on fait le ménage
                    endpointsToRemote.add(p);
                }
            }
        }
        // Removal waits until after the loop; endpoints is non-null here because a failed endpoint
        // can only come from it.
        if (!endpointsToRemote.isEmpty()) {
            endpointsToRemote.forEach(ep -> {
                endpoints.remove(ep);
                EndpointHandler.getInstance().removeByInstance(ep);
            });
        }
    }

    public void removeEndpoint(Endpoint endpoint) {
        LOG.debug("Remove endpoint");
        for (Map.Entry<String, List<Endpoint>> entry : topicsMap.entrySet()) {
            // Stops at the first topic that holds the endpoint, so an endpoint registered under
            // several topics stays in the others.
            if (entry.getValue().contains(endpoint)) {
                entry.getValue().remove(endpoint);
                break;
            }
        }
    }
}
