/* Stand-in for the AI chatbot service's inventFunctions request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventFunctions extends GJaxbInventRequest {
}
