/* Stand-in for the AI chatbot service's common response part, the generated binary resources: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import java.util.ArrayList;
import java.util.List;

public class GJaxbResourcesResponse {

    protected List<GJaxbExternalResourceType> externalResource;

    public List<GJaxbExternalResourceType> getExternalResource() {
        if (externalResource == null) {
            externalResource = new ArrayList<GJaxbExternalResourceType>();
        }
        return externalResource;
    }
}
