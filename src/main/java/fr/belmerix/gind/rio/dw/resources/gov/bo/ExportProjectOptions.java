/*
 * Holds one Boolean option that starts null, so readers must handle null as well as true and
 * false.
 */
package fr.belmerix.gind.rio.dw.resources.gov.bo;

public class ExportProjectOptions {
	public Boolean saveTimeSeriesDb;

	public Boolean getSaveTimeSeriesDb() {
		return saveTimeSeriesDb;
	}

	public void setSaveTimeSeriesDb(Boolean saveTimeSeriesDb) {
		this.saveTimeSeriesDb = saveTimeSeriesDb;
	}
	
}
