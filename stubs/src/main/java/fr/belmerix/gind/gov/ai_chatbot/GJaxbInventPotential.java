/* Stand-in for the AI chatbot service's inventPotential request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventPotential extends GJaxbInventRequest {
}
