/* Stand-in for the sensor manager's GetSensors response. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbGetSensorsResponse extends SensorModelsResponse {
}
