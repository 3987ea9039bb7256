/* Stand-in for the sensor manager's PauseContinuousSignalOnJSONConnector response. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbPauseContinuousSignalOnJSONConnectorResponse extends ContinuousSignalOutputs {
}
