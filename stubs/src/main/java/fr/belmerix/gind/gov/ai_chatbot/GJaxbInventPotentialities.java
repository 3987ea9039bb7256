/* Stand-in for the AI chatbot service's inventPotentialities request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventPotentialities extends GJaxbInventRequest {
}
