/*
 * Relays process-instance monitoring notifications to websocket subscribers. notify takes the
 * first message of an incoming notification, picks one of three event types by the local name of
 * its root element, and unmarshals the XML into that type. The collaboration and knowledge-space
 * names carried by the event select a monitoring topic, which becomes the websocket id. The event
 * itself is marshalled to JSON as the payload. The filled result goes to the websocket command
 * given at construction, and any exception along the way is logged as a warning and not rethrown.
 */
package fr.belmerix.gind.rio.dw.resources.wstopics.monitoring;

import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventtype.GJaxbAddProcessInstanceEvent;
import fr.belmerix.gind.eventtype.GJaxbDeleteProcessInstanceEvent;
import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.eventtype.GJaxbUpdateProcessInstanceEvent;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.marshaller.xml.XMLJAXBContext;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import gind.org.oasis_open.docs.wsn.b_2.GJaxbNotify;

import jakarta.jws.WebService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

@WebService(serviceName = "NotifierClientService", portName = "NotifierClientEndpoint", targetNamespace = "http://www.gind.belmerix.fr/notifier", wsdlLocation = "wsdl/notifier.wsdl", endpointInterface = "fr.belmerix.gind.notifier.NotifierClient")

public class MonitoringProcessInstanceEventNotifierClient extends AbstractNotifierClient {
    private static final Logger LOG = LoggerFactory.getLogger(MonitoringProcessInstanceEventNotifierClient.class.getName());

    /**
     * The address goes to the base notifier client; the command passed here is the only route by
     * which notify delivers its results.
     */
    public MonitoringProcessInstanceEventNotifierClient(String address, WebsocketCommand WEB_SOCKET_COMMAND) throws Exception {
        super(address);
        this.WEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
    }

    /**
     * Its null initializer runs before the constructor body, so the value set in the constructor
     * is the one notify sees.
     */
    private WebsocketCommand WEB_SOCKET_COMMAND = null;

    @Override
    public void notify(GJaxbNotify notify) {
        try {
            Document doc = WSNHelper.getInstance().getFirstMessageInNotification(notify);
            GJaxbGetResult result = new GJaxbGetResult();
            // The branches differ only in the event class used to unmarshal; the topic and payload
            // are built the same way in each.
            if ("addProcessInstanceEvent".equals(doc.getDocumentElement().getLocalName())) {
                LOG.debug("[RIOGA Event] received addProcessInstanceEvent");
                GJaxbAddProcessInstanceEvent me = (GJaxbAddProcessInstanceEvent) XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbAddProcessInstanceEvent.class);
                String collaborationName = me.getCollaborationName();
                String knowledgeName = me.getKnowledgeSpaceName();
                String topic = TopicManager.getTopic(GJaxbTopicDefinition.MONITORING, collaborationName, knowledgeName);
                // Any occurrence of the literal text ${processInstanceId}? is deleted, so a topic
                // such as x${processInstanceId}?y becomes xy and no per-instance part remains in
                // the websocket id.
                topic = topic.replace("${processInstanceId}?", "");
                result.setWebsocketId(topic);
                result.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(me));
            } else if ("updateProcessInstanceEvent".equals(doc.getDocumentElement().getLocalName())) {
                LOG.debug("[RIOGA Event] received updateProcessInstanceEvent");
                GJaxbUpdateProcessInstanceEvent me = (GJaxbUpdateProcessInstanceEvent) XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbUpdateProcessInstanceEvent.class);
                String collaborationName = me.getCollaborationName();
                String knowledgeName = me.getKnowledgeSpaceName();
                String topic = TopicManager.getTopic(GJaxbTopicDefinition.MONITORING, collaborationName, knowledgeName);
                topic = topic.replace("${processInstanceId}?", "");
                result.setWebsocketId(topic);
                result.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(me));
            } else if ("deleteProcessInstanceEvent".equals(doc.getDocumentElement().getLocalName())) {
                LOG.debug("[RIOGA Event] received deleteProcessInstanceEvent");
                GJaxbDeleteProcessInstanceEvent me = (GJaxbDeleteProcessInstanceEvent) XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbDeleteProcessInstanceEvent.class);
                String collaborationName = me.getCollaborationName();
                String knowledgeName = me.getKnowledgeSpaceName();
                String topic = TopicManager.getTopic(GJaxbTopicDefinition.MONITORING, collaborationName, knowledgeName);
                topic = topic.replace("${processInstanceId}?", "");
                result.setWebsocketId(topic);
                result.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(me));
            }
            // Sent once per notification, after whichever branch matched.
            WEB_SOCKET_COMMAND.getResult(result);
        } catch (Exception e) {
            // Parse, unmarshal and send failures all end here, so the notifier never sees an error
            // from this client.
            LOG.warn(e.getMessage(), e);
        }
    }
}
