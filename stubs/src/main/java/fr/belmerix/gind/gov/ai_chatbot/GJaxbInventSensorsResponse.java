/* Stand-in for the AI chatbot service's inventSensors response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventSensorsResponse extends GJaxbInventModelResponse {
}
