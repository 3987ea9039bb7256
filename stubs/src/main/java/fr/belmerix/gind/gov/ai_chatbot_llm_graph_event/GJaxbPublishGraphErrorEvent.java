/* Stand-in for the LLM graph error event: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot_llm_graph_event;

public class GJaxbPublishGraphErrorEvent extends GJaxbGraphEvent {
}
