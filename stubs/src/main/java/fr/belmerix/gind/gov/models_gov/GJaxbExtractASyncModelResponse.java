/* Stand-in for the models governance service's asynchronous extract response (the request's topic and the result): a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

public class GJaxbExtractASyncModelResponse {

    protected String requestTopicId;

    protected GJaxbGenericModel genericModel;

    public String getRequestTopicId() {
        return requestTopicId;
    }

    public void setRequestTopicId(String requestTopicId) {
        this.requestTopicId = requestTopicId;
    }

    public GJaxbGenericModel getGenericModel() {
        return genericModel;
    }

    public void setGenericModel(GJaxbGenericModel genericModel) {
        this.genericModel = genericModel;
    }
}
