/* Stand-in for the AI chatbot service's inventGoods request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbInventGoods extends GJaxbInventRequest {
}
