/* Stand-in for the sensor manager's FindSensorByProtocol response. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbFindSensorByProtocolResponse extends SensorModelsResponse {
}
