/* Stand-in for the AI chatbot service's loadDocumentsForRAG request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import java.util.ArrayList;
import java.util.List;

public class GJaxbLoadDocumentsForRAG extends GJaxbChatbotRequest {

    protected List<GJaxbExternalResourceType> document;

    public List<GJaxbExternalResourceType> getDocument() {
        if (document == null) {
            document = new ArrayList<GJaxbExternalResourceType>();
        }
        return document;
    }
}
