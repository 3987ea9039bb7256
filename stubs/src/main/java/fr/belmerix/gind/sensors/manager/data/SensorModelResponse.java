/* Stand-in for the sensor manager's responses that carry one sensor. */
package fr.belmerix.gind.sensors.manager.data;

import fr.belmerix.gind.sensors.model.GJaxbSensorModel;

public class SensorModelResponse {

    protected GJaxbSensorModel sensorModel;

    public GJaxbSensorModel getSensorModel() {
        return sensorModel;
    }

    public void setSensorModel(GJaxbSensorModel sensorModel) {
        this.sensorModel = sensorModel;
    }
}
