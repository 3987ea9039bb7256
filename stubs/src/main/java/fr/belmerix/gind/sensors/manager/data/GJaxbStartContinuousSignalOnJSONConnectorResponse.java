/* Stand-in for the sensor manager's StartContinuousSignalOnJSONConnector response. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbStartContinuousSignalOnJSONConnectorResponse extends ContinuousSignalOutputs {
}
