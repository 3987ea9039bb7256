/* Stand-in for the AI chatbot service's restoreRAGFromDirectory response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import java.util.ArrayList;
import java.util.List;

public class GJaxbRestoreRAGFromDirectoryResponse {

    protected List<String> documentId;

    public List<String> getDocumentId() {
        if (documentId == null) {
            documentId = new ArrayList<String>();
        }
        return documentId;
    }
}
