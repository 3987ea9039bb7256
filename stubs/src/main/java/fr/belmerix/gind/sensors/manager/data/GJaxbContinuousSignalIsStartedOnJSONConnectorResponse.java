/* Stand-in for the sensor manager's ContinuousSignalIsStartedOnJSONConnector response. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbContinuousSignalIsStartedOnJSONConnectorResponse extends ContinuousSignalOutputs {
}
