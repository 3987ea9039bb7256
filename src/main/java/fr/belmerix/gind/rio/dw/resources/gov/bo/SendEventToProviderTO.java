/*
 * Carries three strings, a GJaxbStatusType and a list of label strings as a mutable holder with
 * plain accessors; none is initialised, so all start null.
 */
package fr.belmerix.gind.rio.dw.resources.gov.bo;

import fr.belmerix.gind.modeler.genericmodel.GJaxbStatusType;

import java.util.List;

public class SendEventToProviderTO {
	
	private String dataSourceId;
	private String gameScenarioId;
	private String payload;
	private GJaxbStatusType status;
	private List<String> label;
	public String getDataSourceId() {
		return dataSourceId;
	}
	public void setDataSourceId(String dataSourceId) {
		this.dataSourceId = dataSourceId;
	}
	public String getGameScenarioId() {
		return gameScenarioId;
	}
	public void setGameScenarioId(String gameScenarioId) {
		this.gameScenarioId = gameScenarioId;
	}
	public String getPayload() {
		return payload;
	}
	public void setPayload(String payload) {
		this.payload = payload;
	}
	public GJaxbStatusType getStatus() {
		return status;
	}
	public void setStatus(GJaxbStatusType status) {
		this.status = status;
	}
	public List<String> getLabel() {
		return label;
	}
	/**
	 * The list is kept by reference, not copied, so changes made through either the caller's list
	 * or the one from getLabel affect both.
	 */
	public void setLabel(List<String> label) {
		this.label = label;
	}
	
	
	

}
