/* Stand-in for the AI chatbot service's exportDocumentsFromRAG request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbExportDocumentsFromRAG extends GJaxbChatbotRequest {
}
