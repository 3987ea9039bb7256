/* Stand-in for the models governance service's asynchronous extract request: a plain JAXB-style bean. */
package fr.belmerix.gind.gov.models_gov;

public class GJaxbExtractASyncModel {

    protected String callbackAddress;

    protected String requestTopicId;

    protected GJaxbExtractSyncModel extractSyncModel;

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

    public GJaxbExtractSyncModel getExtractSyncModel() {
        return extractSyncModel;
    }

    public void setExtractSyncModel(GJaxbExtractSyncModel extractSyncModel) {
        this.extractSyncModel = extractSyncModel;
    }
}
