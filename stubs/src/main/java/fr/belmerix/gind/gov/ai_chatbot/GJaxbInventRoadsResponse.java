/* Stand-in for the AI chatbot service's inventRoads response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventRoadsResponse extends GJaxbInventModelResponse {
}
