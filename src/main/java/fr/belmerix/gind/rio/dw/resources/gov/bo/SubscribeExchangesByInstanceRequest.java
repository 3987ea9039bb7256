package fr.belmerix.gind.rio.dw.resources.gov.bo;

/**
 * The process instance whose exchanges to follow, and the address that receives them.
 */
public class SubscribeExchangesByInstanceRequest {

    /**
     * Both fields are null until set.
     */
    private String processInstanceId = null;

    /**
     * The address to which the exchanges of the instance are sent.
     */
    private String callbackAddress = null;

    public String getProcessInstanceId() {
        return processInstanceId;
    }

    public void setProcessInstanceId(String processInstanceId) {
        this.processInstanceId = processInstanceId;
    }

    public String getCallbackAddress() {
        return callbackAddress;
    }

    public void setCallbackAddress(String callbackAddress) {
        this.callbackAddress = callbackAddress;
    }
}
