/* Stand-in for the AI chatbot service's inventGoods response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventGoodsResponse extends GJaxbInventModelResponse {
}
