/* Stand-in for the AI chatbot service's query on pictures response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbQueryOnPicturesResponse extends GJaxbQueryResponse {
}
