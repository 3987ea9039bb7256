/* Stand-in for the sensor manager's StartSensor response. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbStartSensorResponse extends SensorModelResponse {
}
