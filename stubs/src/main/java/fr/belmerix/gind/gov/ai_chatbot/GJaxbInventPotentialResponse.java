/* Stand-in for the AI chatbot service's inventPotential response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventPotentialResponse extends GJaxbInventModelResponse {
}
