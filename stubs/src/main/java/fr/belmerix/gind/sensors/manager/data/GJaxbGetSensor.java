/* Stand-in for the sensor manager's GetSensor request. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbGetSensor extends SensorUrlRequest {
}
