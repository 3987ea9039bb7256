/* Stand-in for the AI chatbot service's inventRolesFromObjectives response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventRolesFromObjectivesResponse extends GJaxbInventModelResponse {
}
