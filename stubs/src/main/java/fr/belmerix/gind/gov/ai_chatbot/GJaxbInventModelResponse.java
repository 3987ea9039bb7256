/* Stand-in for the AI chatbot service's common invent response part, the generated model: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.ai_chatbot;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

public class GJaxbInventModelResponse extends GJaxbResourcesResponse {

    protected GJaxbGenericModel genericModel;

    public GJaxbGenericModel getGenericModel() {
        return genericModel;
    }

    public void setGenericModel(GJaxbGenericModel genericModel) {
        this.genericModel = genericModel;
    }
}
