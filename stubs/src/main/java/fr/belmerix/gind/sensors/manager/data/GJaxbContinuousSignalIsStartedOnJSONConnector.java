/* Stand-in for the sensor manager's ContinuousSignalIsStartedOnJSONConnector request. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbContinuousSignalIsStartedOnJSONConnector extends ContinuousSignalOutputs {
}
