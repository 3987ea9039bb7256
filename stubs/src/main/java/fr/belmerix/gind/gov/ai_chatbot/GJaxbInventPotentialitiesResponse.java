/* Stand-in for the AI chatbot service's inventPotentialities response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventPotentialitiesResponse extends GJaxbInventModelResponse {
}
