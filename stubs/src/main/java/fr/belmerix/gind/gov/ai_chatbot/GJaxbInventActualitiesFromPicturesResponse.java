/* Stand-in for the AI chatbot service's inventActualitiesFromPictures response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventActualitiesFromPicturesResponse extends GJaxbInventModelResponse {
}
