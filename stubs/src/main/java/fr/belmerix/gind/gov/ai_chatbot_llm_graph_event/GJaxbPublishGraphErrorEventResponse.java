/* Stand-in for the (empty) answer to the LLM graph error event. */
package fr.belmerix.gind.gov.ai_chatbot_llm_graph_event;

public class GJaxbPublishGraphErrorEventResponse {
}
