/* Stand-in for the AI chatbot service's inventRoles response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventRolesResponse extends GJaxbInventModelResponse {
}
