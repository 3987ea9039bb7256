/* Stand-in for the sensor manager's getSensors request. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbGetSensors extends SpaceBean {
}
