/* Stand-in for the sensor manager's GetSensor response. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbGetSensorResponse extends SensorModelResponse {
}
