/* Stand-in for the sensor manager's backupTimeSeriesDB response: named zips. */
package fr.belmerix.gind.sensors.manager.data;

import jakarta.activation.DataHandler;

import java.util.ArrayList;
import java.util.List;

public class GJaxbBackupTimeSeriesDBResponse {

    protected List<DataHandler> zip;

    public List<DataHandler> getZip() {
        if (zip == null) {
            zip = new ArrayList<DataHandler>();
        }
        return zip;
    }
}
