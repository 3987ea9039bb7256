/* Stand-in for the AI chatbot service's inventBuildings request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventBuildings extends GJaxbInventRequest {
}
