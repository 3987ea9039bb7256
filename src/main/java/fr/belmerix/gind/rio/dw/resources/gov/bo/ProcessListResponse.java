/*
 * Pairs a text name with a GJaxbListProcessesResponse value in one mutable holder; both fields
 * start null until set.
 */
package fr.belmerix.gind.rio.dw.resources.gov.bo;

import fr.belmerix.gind.process.GJaxbListProcessesResponse;

public class ProcessListResponse {
	private String workflowEngineName;
	/**
	 * The setter stores the caller's object itself, so later changes to it show through the
	 * getter.
	 */
	private GJaxbListProcessesResponse deployedProcesses;

	public String getWorkflowEngineName() {
		return workflowEngineName;
	}

	public void setWorkflowEngineName(String workflowEngineName) {
		this.workflowEngineName = workflowEngineName;
	}

	public GJaxbListProcessesResponse getDeployedProcesses() {
		return deployedProcesses;
	}

	public void setDeployedProcesses(GJaxbListProcessesResponse deployedProcesses) {
		this.deployedProcesses = deployedProcesses;
	};
	
}
