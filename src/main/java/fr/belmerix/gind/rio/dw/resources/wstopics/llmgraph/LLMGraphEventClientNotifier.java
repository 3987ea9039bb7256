/*
 * Relays LLM graph events that arrive through the ai_chatbot_publisher SOAP interface to websocket
 * clients. Each of the five publish methods takes the same path: it resolves the LLM_REASONNING
 * topic for the event's collaboration and knowledge space, puts the request id into that topic,
 * wraps the JSON-marshalled event under an "event" key and hands the result to the shared
 * WebsocketCommand. Any failure on that path is logged and rethrown as a FaultMessage, and on
 * success an empty response object is returned. The only state is the WebsocketCommand given to
 * the constructor, which every call uses.
 */
package fr.belmerix.gind.rio.dw.resources.wstopics.llmgraph;

import fr.belmerix.gind.eventtype.GJaxbTopicDefinition;
import fr.belmerix.gind.generic.application.websocket.pubsub.TopicManager;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbotPublisher;
import fr.belmerix.gind.gov.ai_chatbot.FaultMessage;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphCompletedEvent;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphCompletedEventResponse;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphErrorEvent;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphErrorEventResponse;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphProgressEvent;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphProgressEventResponse;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphStructureEvent;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphStructureEventResponse;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphWarningEvent;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphWarningEventResponse;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.websocket.command.WebsocketCommand;
import fr.belmerix.gind.websocket.command.data.GJaxbGetResult;

import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * With the BARE parameter style the request element itself arrives as each method's single
 * parameter, so the whole incoming event is what gets marshalled and forwarded.
 */
@WebService(name = "ai_chatbot_publisher", targetNamespace = "http://www.gind.belmerix.fr/gov/ai_chatbot/")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public class LLMGraphEventClientNotifier implements AiChatbotPublisher {

	private static Logger LOG = LoggerFactory.getLogger(LLMGraphEventClientNotifier.class.getName());

	/**
	 * This is the sink for every outgoing event, set once by the constructor. A null command makes
	 * each publish throw a NullPointerException inside the try, which then surfaces as a
	 * FaultMessage.
	 */
	private WebsocketCommand wEB_SOCKET_COMMAND = null;

	public LLMGraphEventClientNotifier(WebsocketCommand wEB_SOCKET_COMMAND) {
		this.wEB_SOCKET_COMMAND = wEB_SOCKET_COMMAND;
	}

	@Override
	public GJaxbPublishGraphStructureEventResponse publishGraphStructureEvent(GJaxbPublishGraphStructureEvent parameters) throws FaultMessage {
		try {
			GJaxbGetResult result = new GJaxbGetResult();
			// The topic is scoped by collaboration and knowledge space, so events from different
			// spaces resolve to different topics.
			String topic = TopicManager.getTopic(GJaxbTopicDefinition.LLM_REASONNING, parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
			// If the topic holds a literal ${requestId} placeholder, each request gets its own
			// channel. String.replace throws on a null replacement, so a missing request id ends
			// in a FaultMessage.
			topic = topic.replace("${requestId}", parameters.getRequestId());
			// The resolved topic string doubles as the websocket id of the result.
			result.setWebsocketId(topic);
			// The wrapper is built by string concatenation, so the marshalled JSON goes in
			// unchanged: a marshalled event {"requestId":"r1"} becomes { "event" :
			// {"requestId":"r1"} }.
			result.setJsonResult("{ \"event\" : " + JSONJAXBContext.getInstance().marshallAnyElement(parameters) + " }");
			// Any exception from the push is caught below like the others, so a failed delivery
			// also reaches the caller as a fault.
			wEB_SOCKET_COMMAND.getResult(result);
		} catch (Exception e) {
			// The stack trace goes to standard error as well as to the logger.
			e.printStackTrace();
			LOG.error("Error while sending graph structure event to client", e);
			// The fault carries the original message and cause but no fault-info body.
			throw new FaultMessage(e.getMessage(), null, e);
		}

		return new GJaxbPublishGraphStructureEventResponse();
	}

	/**
	 * Same path as publishGraphStructureEvent, applied to progress events on the same request
	 * topic.
	 */
	@Override
	public GJaxbPublishGraphProgressEventResponse publishGraphProgressEvent(GJaxbPublishGraphProgressEvent parameters) throws FaultMessage {
		try {
			GJaxbGetResult result = new GJaxbGetResult();
			String topic = TopicManager.getTopic(GJaxbTopicDefinition.LLM_REASONNING, parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
			topic = topic.replace("${requestId}", parameters.getRequestId());
			result.setWebsocketId(topic);
			result.setJsonResult("{ \"event\" : " + JSONJAXBContext.getInstance().marshallAnyElement(parameters) + " }");
			wEB_SOCKET_COMMAND.getResult(result);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error("Error while sending graph structure event to client", e);
			throw new FaultMessage(e.getMessage(), null, e);
		}
		return new GJaxbPublishGraphProgressEventResponse();
	}

	/**
	 * Same path as publishGraphStructureEvent, applied to completion events.
	 */
	@Override
	public GJaxbPublishGraphCompletedEventResponse publishGraphCompletedEvent(GJaxbPublishGraphCompletedEvent parameters) throws FaultMessage {
		try {
			GJaxbGetResult result = new GJaxbGetResult();
			String topic = TopicManager.getTopic(GJaxbTopicDefinition.LLM_REASONNING, parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
			topic = topic.replace("${requestId}", parameters.getRequestId());
			result.setWebsocketId(topic);
			result.setJsonResult("{ \"event\" : " + JSONJAXBContext.getInstance().marshallAnyElement(parameters) + " }");
			wEB_SOCKET_COMMAND.getResult(result);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error("Error while sending graph structure event to client", e);
			throw new FaultMessage(e.getMessage(), null, e);
		}

		return new GJaxbPublishGraphCompletedEventResponse();
	}

	/**
	 * Same path as publishGraphStructureEvent, applied to error events. A failure here is itself
	 * reported as a fault.
	 */
	@Override
	public GJaxbPublishGraphErrorEventResponse publishGraphErrorEvent(GJaxbPublishGraphErrorEvent parameters) throws FaultMessage {
		try {
			GJaxbGetResult result = new GJaxbGetResult();
			String topic = TopicManager.getTopic(GJaxbTopicDefinition.LLM_REASONNING, parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
			topic = topic.replace("${requestId}", parameters.getRequestId());
			result.setWebsocketId(topic);
			result.setJsonResult("{ \"event\" : " + JSONJAXBContext.getInstance().marshallAnyElement(parameters) + " }");
			wEB_SOCKET_COMMAND.getResult(result);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error("Error while sending graph structure event to client", e);
			throw new FaultMessage(e.getMessage(), null, e);
		}

		return new GJaxbPublishGraphErrorEventResponse();
	}

	/**
	 * Same path as publishGraphStructureEvent, applied to warning events.
	 */
	@Override
	public GJaxbPublishGraphWarningEventResponse publishGraphWarningEvent(GJaxbPublishGraphWarningEvent parameters) throws FaultMessage {
		try {
			GJaxbGetResult result = new GJaxbGetResult();
			String topic = TopicManager.getTopic(GJaxbTopicDefinition.LLM_REASONNING, parameters.getCollaborationName(), parameters.getKnowledgeSpaceName());
			topic = topic.replace("${requestId}", parameters.getRequestId());
			result.setWebsocketId(topic);
			result.setJsonResult("{ \"event\" : " + JSONJAXBContext.getInstance().marshallAnyElement(parameters) + " }");
			wEB_SOCKET_COMMAND.getResult(result);
		} catch (Exception e) {
			e.printStackTrace();
			LOG.error("Error while sending graph structure event to client", e);
			throw new FaultMessage(e.getMessage(), null, e);
		}

		return new GJaxbPublishGraphWarningEventResponse();
	}

}
