/* Stand-in for the sensor manager's updateConfigOfSensor request. */
package fr.belmerix.gind.sensors.manager.data;

import fr.belmerix.gind.sensors.model.GJaxbSensorModel;

public class GJaxbUpdateConfigOfSensor extends SpaceBean {

    protected GJaxbSensorModel sensorModel;

    public GJaxbSensorModel getSensorModel() {
        return sensorModel;
    }

    public void setSensorModel(GJaxbSensorModel sensorModel) {
        this.sensorModel = sensorModel;
    }
}
