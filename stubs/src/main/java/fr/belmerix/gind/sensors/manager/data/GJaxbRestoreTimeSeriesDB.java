/* Stand-in for the sensor manager's restoreTimeSeriesDB request: zips made by a backup. */
package fr.belmerix.gind.sensors.manager.data;

import jakarta.activation.DataHandler;

import java.util.ArrayList;
import java.util.List;

public class GJaxbRestoreTimeSeriesDB extends SpaceBean {

    protected List<DataHandler> zip;

    public List<DataHandler> getZip() {
        if (zip == null) {
            zip = new ArrayList<DataHandler>();
        }
        return zip;
    }
}
