/*
 * Receives deduction progress callbacks over SOAP and republishes them on the solution topic of
 * the progress's collaboration and knowledge space. Each callback is wrapped in a progress event,
 * marshalled to JSON under an event key and pushed through the websocket command given at
 * construction. Progress flagged as prospective is then also passed to the projection space
 * service. Every Exception is caught, so the caller always receives an empty response and no fault
 * is raised from this body.
 */
package fr.belmerix.gind.rio.dw.resources.wstopics.solution;

import fr.belmerix.gind.eventtype.GJaxbDeductionProgressEvent;
import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.gov.deduction.DeduceFault;
import fr.belmerix.gind.gov.deduction.DeductionCallBack;
import fr.belmerix.gind.gov.deduction.GJaxbDeductionASyncCallBackResponse;
import fr.belmerix.gind.gov.deduction.GJaxbDeductionASyncCallBackResponseResponse;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.rio.dw.resources.forecast.ProjectionSpaceService;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(portName = "deductionSOAPCallBackEndpoint", serviceName = "deductionCallBackService", targetNamespace = "http://www.gind.belmerix.fr/gov/deduction/", wsdlLocation = "wsdl/deduction.wsdl", endpointInterface = "fr.belmerix.gind.gov.deduction.DeductionCallBack")
@BindingType(value = "http://schemas.xmlsoap.org/wsdl/soap/http")
public class SolutionASyncCallBackSOAPImpl implements DeductionCallBack {

    private static final Logger LOG = LoggerFactory.getLogger(SolutionASyncCallBackSOAPImpl.class.getName());

    private WebsocketCommand WEB_SOCKET_COMMAND = null;

    public SolutionASyncCallBackSOAPImpl(WebsocketCommand WEB_SOCKET_COMMAND) {
        this.WEB_SOCKET_COMMAND = WEB_SOCKET_COMMAND;
    }

    @WebMethod(action = "http://www.gind.belmerix.fr/gov/deduction/deductionASyncCallBackResponse")
    @WebResult(name = "deductionASyncCallBackResponseResponse", targetNamespace = "http://www.gind.belmerix.fr/gov/deduction/", partName = "parameters")
    public GJaxbDeductionASyncCallBackResponseResponse deductionASyncCallBackResponse(
            @WebParam(partName = "parameters", name = "deductionASyncCallBackResponse", targetNamespace = "http://www.gind.belmerix.fr/gov/deduction/") GJaxbDeductionASyncCallBackResponse parameters) throws DeduceFault {
        LOG.info("Executing operation sendASyncResponse");
        LOG.debug("" + parameters);
        try {
            // A callback with no deduction progress throws here and falls to the outer catch, so
            // nothing is pushed.
            String collaborationName = parameters.getDeductionProgress().getCollaborationName();
            String knowledgeName = parameters.getDeductionProgress().getKnowledgeSpaceName();
            // The event carries the two names next to the progress, copied from the progress
            // itself.
            GJaxbDeductionProgressEvent event = new GJaxbDeductionProgressEvent();
            event.setCollaborationName(collaborationName);
            event.setKnowledgeSpaceName(knowledgeName);
            event.setDeductionProgress(parameters.getDeductionProgress());

            GJaxbGetResult request = new GJaxbGetResult();
            request.setWebsocketId(TopicManager.getTopic(GJaxbTopicDefinition.SOLUTION, collaborationName, knowledgeName));
            // Same wrapping as the process callbacks: the event JSON sits under the key event.
            request.setJsonResult("{ \"event\" : " + JSONJAXBContext.getInstance().marshallAnyElement(event) + "}");

            // The push comes first, so the projection step below cannot stop it; if the push
            // throws, the projection step is skipped.
            WEB_SOCKET_COMMAND.getResult(request);

            // Prospective progress is also handed to the projection space;
            // a failure there must not break the callback.
            if (Boolean.TRUE.equals(parameters.getDeductionProgress().isProspective())) {
                try {
                    ProjectionSpaceService.get().onProspectiveProgress(parameters.getDeductionProgress());
                } catch (Exception e) {
                    LOG.warn("Prospective proposal not recorded: {}", e.getMessage(), e);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            LOG.warn(e.getMessage(), e);
        }
        // Reached on success and after any caught Exception alike.
        return new GJaxbDeductionASyncCallBackResponseResponse();
    }
}
