/* Stand-in for the AI chatbot service's inventRoles request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventRoles extends GJaxbInventRequest {
}
