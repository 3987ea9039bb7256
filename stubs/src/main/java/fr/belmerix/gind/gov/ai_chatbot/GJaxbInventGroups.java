/* Stand-in for the AI chatbot service's inventGroups request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventGroups extends GJaxbInventRequest {
}
