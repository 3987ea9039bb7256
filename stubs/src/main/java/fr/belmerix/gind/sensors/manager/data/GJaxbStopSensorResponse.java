/* Stand-in for the sensor manager's StopSensor response. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbStopSensorResponse extends SensorModelResponse {
}
