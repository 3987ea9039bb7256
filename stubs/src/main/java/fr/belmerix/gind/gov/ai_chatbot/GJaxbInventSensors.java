/* Stand-in for the AI chatbot service's inventSensors request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventSensors extends GJaxbInventRequest {
}
