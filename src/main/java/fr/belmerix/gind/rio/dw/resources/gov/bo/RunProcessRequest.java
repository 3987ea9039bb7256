/*
 * Groups a GJaxbProcessToDeploy with two address strings and an optional RequestHeaderContext in
 * one mutable holder, each field read and written through a plain accessor pair without checks.
 */
package fr.belmerix.gind.rio.dw.resources.gov.bo;

import fr.belmerix.gind.campaign.manager.data.model.GJaxbProcessToDeploy;

public class RunProcessRequest {
	private GJaxbProcessToDeploy processToDeploy = null;
	private String endpointAddress = null;
	private String callbackAddress = null;
	/**
	 * Starts null, so code reading its flag must check for null before calling isWithoutThread.
	 */
	private RequestHeaderContext requestHeaderContext = null;

	public GJaxbProcessToDeploy getProcessToDeploy() {
		return processToDeploy;
	}

	/**
	 * The parameter name differs from the field, but it simply replaces processToDeploy.
	 */
	public void setProcessToDeploy(GJaxbProcessToDeploy sampledProcess) {
		this.processToDeploy = sampledProcess;
	}

	public String getEndpointAddress() {
		return endpointAddress;
	}

	public void setEndpointAddress(String endpointAddress) {
		this.endpointAddress = endpointAddress;
	}

	public String getCallbackAddress() {
		return callbackAddress;
	}

	public void setCallbackAddress(String callbackAddress) {
		this.callbackAddress = callbackAddress;
	}

	public RequestHeaderContext getRequestHeaderContext() {
		return requestHeaderContext;
	}

	public void setRequestHeaderContext(RequestHeaderContext requestHeaderContext) {
		this.requestHeaderContext = requestHeaderContext;
	}

}
