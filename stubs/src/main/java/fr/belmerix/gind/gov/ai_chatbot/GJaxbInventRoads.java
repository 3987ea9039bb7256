/* Stand-in for the AI chatbot service's inventRoads request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventRoads extends GJaxbInventRequest {
}
