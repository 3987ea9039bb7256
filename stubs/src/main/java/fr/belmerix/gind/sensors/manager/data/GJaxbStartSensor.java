/* Stand-in for the sensor manager's StartSensor request. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbStartSensor extends SensorUrlRequest {
}
