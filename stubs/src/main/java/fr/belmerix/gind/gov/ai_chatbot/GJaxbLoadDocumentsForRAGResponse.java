/* Stand-in for the AI chatbot service's loadDocumentsForRAG response: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import java.util.ArrayList;
import java.util.List;

public class GJaxbLoadDocumentsForRAGResponse {

    protected List<String> documentId;

    public List<String> getDocumentId() {
        if (documentId == null) {
            documentId = new ArrayList<String>();
        }
        return documentId;
    }
}
