/* Stand-in for the AI chatbot service's inventActualities request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventActualities extends GJaxbInventRequest {
}
