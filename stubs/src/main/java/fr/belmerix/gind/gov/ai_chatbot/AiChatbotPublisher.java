/* Stand-in for the callback interface the AI chatbot service notifies its LLM graph events to. */
package fr.belmerix.gind.gov.ai_chatbot;

import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphStructureEvent;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphStructureEventResponse;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphProgressEvent;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphProgressEventResponse;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphCompletedEvent;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphCompletedEventResponse;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphErrorEvent;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphErrorEventResponse;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphWarningEvent;
import fr.belmerix.gind.gov.ai_chatbot_llm_graph_event.GJaxbPublishGraphWarningEventResponse;

public interface AiChatbotPublisher {

    GJaxbPublishGraphStructureEventResponse publishGraphStructureEvent(GJaxbPublishGraphStructureEvent parameters) throws FaultMessage;

    GJaxbPublishGraphProgressEventResponse publishGraphProgressEvent(GJaxbPublishGraphProgressEvent parameters) throws FaultMessage;

    GJaxbPublishGraphCompletedEventResponse publishGraphCompletedEvent(GJaxbPublishGraphCompletedEvent parameters) throws FaultMessage;

    GJaxbPublishGraphErrorEventResponse publishGraphErrorEvent(GJaxbPublishGraphErrorEvent parameters) throws FaultMessage;

    GJaxbPublishGraphWarningEventResponse publishGraphWarningEvent(GJaxbPublishGraphWarningEvent parameters) throws FaultMessage;
}
