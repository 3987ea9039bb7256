/* Stand-in for the models governance service's asynchronous publish response (the request's topic and the result): a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

public class GJaxbPublishASyncModelResponse {

    protected String requestTopicId;

    protected GJaxbPublishUnpublishResultType result;

    public String getRequestTopicId() {
        return requestTopicId;
    }

    public void setRequestTopicId(String requestTopicId) {
        this.requestTopicId = requestTopicId;
    }

    public GJaxbPublishUnpublishResultType getResult() {
        return result;
    }

    public void setResult(GJaxbPublishUnpublishResultType result) {
        this.result = result;
    }
}
