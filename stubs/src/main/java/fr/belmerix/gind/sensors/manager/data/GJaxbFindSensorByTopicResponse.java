/* Stand-in for the sensor manager's FindSensorByTopic response. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbFindSensorByTopicResponse extends SensorModelsResponse {
}
