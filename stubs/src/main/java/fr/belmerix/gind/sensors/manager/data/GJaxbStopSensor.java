/* Stand-in for the sensor manager's StopSensor request. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbStopSensor extends SensorUrlRequest {
}
