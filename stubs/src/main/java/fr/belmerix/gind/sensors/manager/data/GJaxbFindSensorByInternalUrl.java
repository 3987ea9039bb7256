/* Stand-in for the sensor manager's FindSensorByInternalUrl request. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbFindSensorByInternalUrl extends SensorUrlRequest {
}
