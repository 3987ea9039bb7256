/* Stand-in for the AI chatbot service's inventIots request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventIots extends GJaxbInventRequest {
}
