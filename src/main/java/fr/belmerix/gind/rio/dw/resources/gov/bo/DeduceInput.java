/*
 * Mutable holder for three text values, each read and written through a plain getter and setter
 * with no checks or conversion.
 */
package fr.belmerix.gind.rio.dw.resources.gov.bo;

public class DeduceInput {
	/**
	 * All three fields start null and stay so until set, so readers must allow for unset values.
	 */
	private String deductionMode = null;
	private String processGeneratorInstance = null;
	private String specificInputData = null;

	public String getDeductionMode() {
		return deductionMode;
	}

	public void setDeductionMode(String deductionMode) {
		this.deductionMode = deductionMode;
	}

	public String getProcessGeneratorInstance() {
		return processGeneratorInstance;
	}

	public void setProcessGeneratorInstance(String processGeneratorInstance) {
		this.processGeneratorInstance = processGeneratorInstance;
	}

	public String getSpecificInputData() {
		return specificInputData;
	}

	public void setSpecificInputData(String specificInputData) {
		this.specificInputData = specificInputData;
	}
	
	
}
