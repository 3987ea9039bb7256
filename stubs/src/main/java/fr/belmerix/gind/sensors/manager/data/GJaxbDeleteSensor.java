/* Stand-in for the sensor manager's DeleteSensor request. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbDeleteSensor extends SensorUrlRequest {
}
