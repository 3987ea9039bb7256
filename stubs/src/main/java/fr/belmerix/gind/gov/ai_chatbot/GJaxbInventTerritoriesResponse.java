/* Stand-in for the AI chatbot service's inventTerritories response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventTerritoriesResponse extends GJaxbInventModelResponse {
}
