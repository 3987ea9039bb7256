/* Stand-in for the AI chatbot service's restoreRAGFromDirectory request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

public class GJaxbRestoreRAGFromDirectory extends GJaxbChatbotRequest {
}
