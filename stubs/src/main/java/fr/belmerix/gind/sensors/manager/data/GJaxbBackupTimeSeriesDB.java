/* Stand-in for the sensor manager's backupTimeSeriesDB request. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbBackupTimeSeriesDB extends SpaceBean {
}
