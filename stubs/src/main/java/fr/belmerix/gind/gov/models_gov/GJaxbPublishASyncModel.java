/* Stand-in for the models governance service's asynchronous publish request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

public class GJaxbPublishASyncModel {

    protected String callbackAddress;

    protected String requestTopicId;

    protected GJaxbPublishSyncModel publishSyncModel;

    public String getCallbackAddress() {
        return callbackAddress;
    }

    public void setCallbackAddress(String callbackAddress) {
        this.callbackAddress = callbackAddress;
    }

    public String getRequestTopicId() {
        return requestTopicId;
    }

    public void setRequestTopicId(String requestTopicId) {
        this.requestTopicId = requestTopicId;
    }

    public GJaxbPublishSyncModel getPublishSyncModel() {
        return publishSyncModel;
    }

    public void setPublishSyncModel(GJaxbPublishSyncModel publishSyncModel) {
        this.publishSyncModel = publishSyncModel;
    }
}
