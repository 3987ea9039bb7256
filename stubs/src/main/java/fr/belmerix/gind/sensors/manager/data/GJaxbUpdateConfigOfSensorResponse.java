/* Stand-in for the sensor manager's UpdateConfigOfSensor response. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbUpdateConfigOfSensorResponse extends SensorModelResponse {
}
