/* Stand-in for the sensor manager's responses that carry a list of sensors. */
package fr.belmerix.gind.sensors.manager.data;

import fr.belmerix.gind.sensors.model.GJaxbSensorModel;

import java.util.ArrayList;
import java.util.List;

public class SensorModelsResponse {

    protected List<GJaxbSensorModel> sensorModel;

    public List<GJaxbSensorModel> getSensorModel() {
        if (sensorModel == null) {
            sensorModel = new ArrayList<GJaxbSensorModel>();
        }
        return sensorModel;
    }
}
