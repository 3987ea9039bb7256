/*
 * Forwards process deployment notifications to websocket subscribers. notify reads the first
 * message of the notification as a deploy event and derives the process topic from the event's
 * collaboration and knowledge-space names. It then passes that topic, together with the event as
 * JSON, to the websocket command supplied at construction.
 */
package fr.belmerix.gind.rio.dw.resources.wstopics.process;

import fr.belmerix.gind.event.consumer.AbstractNotifierClient;
import fr.belmerix.gind.event.helper.WSNHelper;
import fr.belmerix.gind.eventtype.GJaxbDeployProcessEvent;
import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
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
public class ProcessDeployerNotifierClient extends AbstractNotifierClient {
    private static final Logger LOG = LoggerFactory.getLogger(ProcessDeployerNotifierClient.class.getName());

    /**
     * The command stored here is what notify later uses to push each result.
     */
    public ProcessDeployerNotifierClient(String address, WebsocketCommand WEB_SOCKET_COMMAND) throws Exception {
        super(address);
        this.WEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
    }

    private WebsocketCommand WEB_SOCKET_COMMAND = null;

    @Override
    public void notify(GJaxbNotify notify) {
        try {
            Document doc = WSNHelper.getInstance().getFirstMessageInNotification(notify);
            // No check of the root element is made; the message is always treated as a deploy
            // event.
            GJaxbDeployProcessEvent me = (GJaxbDeployProcessEvent) XMLJAXBContext.getInstance().unmarshallDocument(doc, GJaxbDeployProcessEvent.class);
            String collaborationName = me.getCollaborationName();
            String knowledgeName = me.getKnowledgeSpaceName();
            GJaxbGetResult result = new GJaxbGetResult();
            result.setWebsocketId(TopicManager.getTopic(GJaxbTopicDefinition.PROCESS, collaborationName, knowledgeName));
            // The JSON is wrapped in an object under the key event, so {a:1} becomes { "event" :
            // {a:1} }.
            result.setJsonResult("{ \"event\" : " + JSONJAXBContext.getInstance().marshallAnyElement(me) + " }");
            WEB_SOCKET_COMMAND.getResult(result);
        } catch (Exception e) {
            // Any failure, including one from the websocket push, is logged as a warning and
            // swallowed.
            LOG.warn(e.getMessage(), e);
        }
    }
}
