/*
 * Receives the results of the models governance's asynchronous publications and extractions. Both
 * callbacks pass the response and its request topic id to send, which marshals the response to
 * JSON and delivers it through the websocket command, using the topic id as the websocket id.
 * Delivery failures are logged as warnings and never reach the governance.
 */
package fr.belmerix.gind.rio.dw.resources.gov;

import fr.belmerix.gind.gov.models_gov.GJaxbExtractASyncModelResponse;
import fr.belmerix.gind.gov.models_gov.GJaxbPublishASyncModelResponse;
import fr.belmerix.gind.gov.models_gov.ModelsGovCallBack;
import fr.belmerix.gind.marshaller.JSONJAXBContext;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Receives the results of the asynchronous publications and extractions of the models governance
 * and sends each one, as JSON, to the websocket topic that the request named.
 */
public class RIOGAModelsGovCallBackImpl implements ModelsGovCallBack {

    private static final Logger LOG = LoggerFactory.getLogger(RIOGAModelsGovCallBackImpl.class.getName());

    private final WebsocketCommand websocketCommand;

    public RIOGAModelsGovCallBackImpl(WebsocketCommand websocketCommand) {
        this.websocketCommand = websocketCommand;
    }

    /**
     * Marshalling or delivery errors are caught and logged here, so a failed push leaves the
     * callback returning normally.
     */
    private void send(String topicId, Object response) {
        try {
            GJaxbGetResult result = new GJaxbGetResult();
            result.setWebsocketId(topicId);
            result.setJsonResult(JSONJAXBContext.getInstance().marshallAnyElement(response));
            websocketCommand.getResult(result);
        } catch (Exception e) {
            LOG.warn(e.getMessage(), e);
        }
    }

    @Override
    public void publishASyncModelCallBack(GJaxbPublishASyncModelResponse response) {
        // The topic comes from the response itself, so the result goes to the websocket the
        // original request named.
        send(response.getRequestTopicId(), response);
    }

    @Override
    public void extractASyncModelCallBack(GJaxbExtractASyncModelResponse response) {
        send(response.getRequestTopicId(), response);
    }
}
