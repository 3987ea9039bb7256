/* Stand-in for the AI chatbot service's inventTerritories request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventTerritories extends GJaxbInventRequest {
}
