/* Stand-in for the AI chatbot service's inventRolesFromObjectives request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventRolesFromObjectives extends GJaxbInventRequest {
}
