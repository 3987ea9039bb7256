/* Stand-in for the sensor manager's UpdateContinuousSignalOnJSONConnector response. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbUpdateContinuousSignalOnJSONConnectorResponse extends ContinuousSignalOutputs {
}
