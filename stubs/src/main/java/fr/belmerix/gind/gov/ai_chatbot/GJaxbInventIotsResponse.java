/* Stand-in for the AI chatbot service's inventIots response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventIotsResponse extends GJaxbInventModelResponse {
}
