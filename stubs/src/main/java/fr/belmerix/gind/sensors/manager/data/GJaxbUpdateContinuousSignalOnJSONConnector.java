/* Stand-in for the sensor manager's UpdateContinuousSignalOnJSONConnector request. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbUpdateContinuousSignalOnJSONConnector extends ContinuousSignalInputs {
}
