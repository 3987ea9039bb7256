/* Stand-in for the AI chatbot service's inventPersons response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventPersonsResponse extends GJaxbInventModelResponse {
}
