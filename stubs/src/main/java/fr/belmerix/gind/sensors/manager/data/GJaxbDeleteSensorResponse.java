/* Stand-in for the sensor manager's DeleteSensor response. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbDeleteSensorResponse extends SensorModelResponse {
}
