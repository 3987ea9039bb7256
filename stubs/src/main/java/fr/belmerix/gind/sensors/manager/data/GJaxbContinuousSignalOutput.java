/* Stand-in for the sensor manager's state of a continuous signal of a JSON connector. */
package fr.belmerix.gind.sensors.manager.data;

public class GJaxbContinuousSignalOutput extends SpaceBean {

    protected String dataSourceId;

    protected Boolean started;

    public String getDataSourceId() {
        return dataSourceId;
    }

    public void setDataSourceId(String dataSourceId) {
        this.dataSourceId = dataSourceId;
    }

    public Boolean getStarted() {
        return started;
    }

    public void setStarted(Boolean started) {
        this.started = started;
    }
}
