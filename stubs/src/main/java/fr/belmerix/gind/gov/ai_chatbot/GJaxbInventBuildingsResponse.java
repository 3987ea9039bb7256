/* Stand-in for the AI chatbot service's inventBuildings response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventBuildingsResponse extends GJaxbInventModelResponse {
}
