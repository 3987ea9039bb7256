/* Stand-in for the AI chatbot service's inventActualities response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventActualitiesResponse extends GJaxbInventModelResponse {
}
