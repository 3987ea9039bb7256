/* Stand-in for the LLM graph structure event: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot_llm_graph_event;

public class GJaxbPublishGraphStructureEvent extends GJaxbGraphEvent {
}
