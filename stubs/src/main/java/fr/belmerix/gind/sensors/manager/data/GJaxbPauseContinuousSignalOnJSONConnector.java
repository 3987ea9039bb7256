/* Stand-in for the sensor manager's PauseContinuousSignalOnJSONConnector request. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbPauseContinuousSignalOnJSONConnector extends ContinuousSignalOutputs {
}
