/* Stand-in for the AI chatbot service's inventFunctions response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventFunctionsResponse extends GJaxbInventModelResponse {
}
