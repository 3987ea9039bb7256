/* Stand-in for the LLM graph progress event: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot_llm_graph_event;

public class GJaxbPublishGraphProgressEvent extends GJaxbGraphEvent {
}
