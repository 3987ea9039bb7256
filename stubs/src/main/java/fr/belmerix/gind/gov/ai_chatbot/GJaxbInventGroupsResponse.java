/* Stand-in for the AI chatbot service's inventGroups response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventGroupsResponse extends GJaxbInventModelResponse {
}
