/* Stand-in for the sensor manager's StartContinuousSignalOnJSONConnector request. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbStartContinuousSignalOnJSONConnector extends ContinuousSignalInputs {
}
