/* Stand-in for the AI chatbot service's inventPositionFromTerritory request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventPositionFromTerritory extends GJaxbInventRequest {
}
