/* Stand-in for the (empty) answer to the LLM graph warning event. */
package fr.belmerix.gind.gov.ai_chatbot_llm_graph_event;

public class GJaxbPublishGraphWarningEventResponse {
}
