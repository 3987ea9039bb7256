/* Stand-in for the sensor manager's SetLocked response. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbSetLockedResponse extends SensorModelResponse {
}
