/*
 * Receives asynchronous process-instance responses over SOAP and republishes each one as JSON on
 * the process topic of its collaboration and knowledge space. Publishing goes through the
 * websocket command given at construction, and the caller always gets an empty acknowledgement.
 */
package fr.belmerix.gind.rio.dw.resources.wstopics.process;

import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.process.instance.GJaxbSendASyncResponse;
import fr.belmerix.gind.process.instance.GJaxbSendASyncResponseResponse;
import fr.belmerix.gind.process.instance.ProcessInstanceASyncCallBack;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(portName = "ProcessInstanceASyncSOAP", serviceName = "ProcessInstanceASyncCallBack", targetNamespace = "http://www.gind.belmerix.fr/process/instance", wsdlLocation = "wsdl/ProcessInstance.wsdl", endpointInterface = "fr.belmerix.gind.process.instance.ProcessInstanceASyncCallBack")
@BindingType(value = "http://schemas.xmlsoap.org/wsdl/soap/http")
public class ProcessResponseASyncCallBackSOAPImpl implements ProcessInstanceASyncCallBack {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessResponseASyncCallBackSOAPImpl.class.getName());

    private WebsocketCommand WEB_SOCKET_COMMAND = null;

    public ProcessResponseASyncCallBackSOAPImpl(WebsocketCommand WEB_SOCKET_COMMAND) {
        this.WEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
    }

    /**
     * Builds the websocket id from the process topic and wraps the marshalled request under an
     * event key. This is the same topic and wrapping that process deployment notifications use, so
     * subscribers to one topic see both kinds of message.
     */
    public GJaxbSendASyncResponseResponse sendASyncResponse(GJaxbSendASyncResponse parameters) {
        LOG.info("Executing operation sendASyncResponse");
        LOG.debug("" + parameters);
        try {
            String collaborationName = parameters.getCollaborationName();
            String knowledgeName = parameters.getKnowledgeSpaceName();

            GJaxbGetResult request = new GJaxbGetResult();
            request.setWebsocketId(TopicManager.getTopic(GJaxbTopicDefinition.PROCESS, collaborationName, knowledgeName));
            request.setJsonResult("{ \"event\" : " + JSONJAXBContext.getInstance().marshallAnyElement(parameters) + " }");

            WEB_SOCKET_COMMAND.getResult(request);
        } catch (Exception e) {
            // The error goes both to standard error and to the log and is not rethrown, so the
            // SOAP caller cannot tell a failed push from a successful one.
            e.printStackTrace();
            LOG.warn(e.getMessage(), e);
        }
        return new GJaxbSendASyncResponseResponse();
    }

}
